package de.meldalio.android.smartphonehilfe.utils.io;

import android.os.Environment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;

public class IOUtils {
	
	/**
	 * Requires writable external storage; the caller owns and must close the returned writer. Text
	 * is encoded with the platform default charset.
	 */
	public static Writer startWritingFileToSDCard(String sFileName) throws Exception {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // sdcard is present
	     	File sdCard = Environment.getExternalStorageDirectory();
			return new BufferedWriter(new FileWriter(sdCard.getAbsolutePath() + "/" + sFileName));
	    } else {
	         throw new RuntimeException(App.get().getString(R.string.ERROR_NO_SD));
	    }
	}
	
 	public static boolean copyFile(FileInputStream fromFile, FileOutputStream toFile) throws Exception
    {
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        boolean bNotInterrupted = true;

        while (true)
        {
            // read the data from the input stream
            bytesRead = fromFile.read(buffer);

            // end of file
            if (bytesRead == -1)
                break;

            // interrupted while in the middle of reading??
            if (Thread.interrupted())
            {
                bNotInterrupted = false;
                Thread.currentThread().interrupt();
                break;
            }

            // write the data to the output stream
            toFile.write(buffer, 0, bytesRead);
        }
        
        // False means copying stopped early and the target holds only part of the data. Neither
        // stream is closed here.
        return bNotInterrupted;
    }
	
 	public static String getLocalFileContentsAsString(String fileName) throws Exception {
    	// Reads from the app's private file storage.
    	FileInputStream fileInput = App.get().openFileInput(fileName);
    	
    	StringBuffer fileContents = new StringBuffer("");   
    	// The reader decodes with the platform default charset and keeps a character split
    	// between two chunks whole.
    	InputStreamReader reader = new InputStreamReader(fileInput);
    	char[] buffer = new char[1024];
    	int charsRead;
    	while ( -1 != (charsRead = reader.read(buffer)) )
    	{
    	   fileContents.append(buffer, 0, charsRead);
    	}
    	
    	fileInput.close();
    	
    	return fileContents.toString();
	}
}
