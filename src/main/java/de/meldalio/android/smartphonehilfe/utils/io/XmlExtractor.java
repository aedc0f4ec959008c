package de.meldalio.android.smartphonehilfe.utils.io;

import android.app.Activity;

import de.meldalio.android.smartphonehilfe.gui.RecommendedAppItem;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses an RSS feed of recommended apps into RecommendedAppItem objects and sorts each finished
 * item into one of two lists. The lists are never cleared, so a second fillListsOfRecApps call
 * appends to them.
 */
public class XmlExtractor {
    
    private XmlPullParser xpp;
    
    private RecommendedAppItem curRecommendedApp;

    /**
     * Holds the name of the open tag whose text comes next, empty after an end tag. TEXT events
     * are assigned to whatever tag this names.
     */
    private String curXmlTag = "rss";
    
    private Activity gui;
    
    private ArrayList<RecommendedAppItem> recAppsInstalled = new ArrayList<RecommendedAppItem>();
    
    private ArrayList<RecommendedAppItem> recAppsNotYet = new ArrayList<RecommendedAppItem>();
    
    private String TAG = "XmlExtractor";
    
    public XmlExtractor(Activity guiArg) throws XmlPullParserException
    {
        gui = guiArg;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without a prefix, so a prefixed tag
        // such as media:thumbnail still compares equal to "thumbnail".
        factory.setNamespaceAware(true);
        xpp = factory.newPullParser();
    }
    
    /**
     * Reads the whole xml from the given stream, parses it and sorts
     * the recommended applications into the installed / not yet installed lists
     * @throws XmlPullParserException
     * @throws IOException
     */
    public void fillListsOfRecApps(InputStream inputStream) throws XmlPullParserException, IOException
    {
        // The whole stream is read into memory and decoded before parsing starts.
        String rssFileContents = getXmlFromRaw(inputStream);
        xpp.setInput( new StringReader( rssFileContents ) );
        // The first event after setInput is START_DOCUMENT, so the loop sees it before the first
        // next().
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) 
        {
            nextParsingStep(xpp, eventType);
            eventType = xpp.next();
        }
        Logger.verb(TAG, "End document");
    }
    
    /**
     * This method enables all the logic going down in this class. 
     * it checks for the event type of the parsing process and provides
     * different ways of handling
     * @param xpp - the xml pull parser object, which holds all the data
     * @param eventType - check the xmlParser for different types
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void nextParsingStep(XmlPullParser xpp, int eventType )
            throws XmlPullParserException, IOException {
        if(eventType == XmlPullParser.START_DOCUMENT) 
        {
            Logger.verb(TAG, "Start document");
        } 
        else if(eventType == XmlPullParser.START_TAG) 
        {
            startItemOrAddAttribute(xpp);
        } 
        else if(eventType == XmlPullParser.TEXT && curRecommendedApp != null) 
        {
            initRecAppItemField(xpp);
        } 
        else if(eventType == XmlPullParser.END_TAG) 
        {
            endItemOrAttribute(xpp);
        }
    }
    
    /**
     * Called when the current xml-tag starts. If it is "<item>", it starts
     * a brand new object to create. If it is the "thumbnail" tag,
     * it will search its attributes for the image-url and store it
     * in the current item
     * @param xpp - xml-pull parser object
     */
    private void startItemOrAddAttribute(XmlPullParser xpp) {
        // Every start tag becomes the current tag, including tags whose text is not used.
        curXmlTag = xpp.getName();
        if(curXmlTag.equalsIgnoreCase("item"))
        {
            Logger.verb(TAG, "Starting new xml-item, creating RecommendedAppItem()");
            curRecommendedApp = new RecommendedAppItem(gui);
        }
        else
        {
            int numAtts = xpp.getAttributeCount();
            if(numAtts > 0 && curXmlTag.equalsIgnoreCase("thumbnail"))
            {
                // If several attributes are named url, the last one wins.
                for(int i = 0; i < numAtts; i++)
                {
                    if(xpp.getAttributeName(i).equalsIgnoreCase("url"))
                    {
                        String sImgUrl = xpp.getAttributeValue(i);
                        // The icon url comes only from this attribute. The thumbnail text is never
                        // used for it.
                        curRecommendedApp.sAppIconUrl = sImgUrl;
                    }
                }
            }
        }
    }
    
    /**
     * Gets called whenever a tag (eg. presented by angle brackets
     * in xml) ends. check whether is is the "item"-tag. Then it is
     * clear that the whole item has been parsed and can be assigned
     * to the correct list
     * @param xpp - the xml pull parser object
     */
    private void endItemOrAttribute(XmlPullParser xpp) {
        // Text after an end tag belongs to no field.
        curXmlTag = "";
        if(xpp.getName().equalsIgnoreCase("item"))
        {
            curRecommendedApp.initClickListener();
            curRecommendedApp.printFields();
            checkIfAppInstalled(curRecommendedApp);
        }
    }
    
    /**
     * This method checks if the recommended application is 
     * installed. Installed applications are added to the list
     * of installed apps, all others to the list of apps not yet installed
     * @param curRecommendedApp
     */
    private void checkIfAppInstalled(RecommendedAppItem curRecommendedApp) 
    {
        // The package name comes from the marketplaceId tag. Each item lands in exactly one of the
        // two lists.
        String curApp = curRecommendedApp.sPackageName;
        if(OSUtils.isApplicationInstalled(curApp))
        {
            recAppsInstalled.add(curRecommendedApp);
            Logger.verb(TAG, "added installed app: "+curApp);
        }
        else
        {
            recAppsNotYet.add(curRecommendedApp);
            Logger.verb(TAG, "added app NotYet: "+curApp);
        }
    }

    /**
     * Returns a reference to the list of recommended applications,
     * which are already installed on the users phone
     * @return list of recommended applications already installed
     */
    public ArrayList<RecommendedAppItem> getRecAppsInstalled()
    {
        // Returns the live list, not a copy, so callers see and share later changes.
        return recAppsInstalled;
    }

    /**
     * Returns the list of applications, which are recommended
     * but not yet installed on the users phone
     * @return list of recommended applications not yet installed
     */
    public ArrayList<RecommendedAppItem> getRecAppsNotYet() {
        return recAppsNotYet;
    }

    /**
     * This function assigns the content of a specified xml-tag
     * to the corresponding field inside a RecommendedAppItem() 
     * object.
     * @param xpp - the xml pull parser object, which holds the data
     */
    private void initRecAppItemField(XmlPullParser xpp) {
        // Only text under a whitelisted tag is stored. Matching is case-insensitive.
        if(isFieldOfRecAppItem(curXmlTag))
        {
            String sFieldValue = xpp.getText();
            Logger.verb(TAG, "initializing "+curXmlTag+" with " + sFieldValue);
            if(curXmlTag.equalsIgnoreCase("title"))
                curRecommendedApp.sAppTitle = sFieldValue;
            else if(curXmlTag.equalsIgnoreCase("description"))
                curRecommendedApp.sAppDescription = sFieldValue;
            else if(curXmlTag.equalsIgnoreCase("link"))
                curRecommendedApp.sLinkGooglePlay = sFieldValue;
            else if(curXmlTag.equalsIgnoreCase("marketplaceId"))
                curRecommendedApp.sPackageName = sFieldValue;
            else if(curXmlTag.equalsIgnoreCase("longDescription"))
                curRecommendedApp.sAppDescriptionLong = sFieldValue;
            else
                Logger.error(TAG, "Tag in list but not assigned: " + curXmlTag);
        }
    }

    /**
     * Checks if the currently parsed xml-tag is in the given list
     * of xml-tags, which should be understood and assigned to the
     * corresponding fields in the RecommendedAppItem object
     * @param sTag - the current xml-tag to check
     * @return true, if it exists and false if not
     */
    private boolean isFieldOfRecAppItem(String sTag) {
        // Returns true if sTag equals any entry, ignoring case. The loop does not stop early.
        boolean result = false;
        String[] goodTags = {
                "title", "description", "link", "thumbnail", "marketplaceId", "longDescription"
        };
        for(int i = 0; i < goodTags.length; i++) {
            if(goodTags[i].equalsIgnoreCase(sTag))
                result = true;
        }
        return result;
    }
    
    /**
     * Reads the given xml stream completely and converts it into a string
     * to pass it to the parser
     * @return entire content of the xml stream
     */
    private String getXmlFromRaw(InputStream inputStream) 
    {
        // The stream is read one byte at a time until read() returns -1.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int i;
            i = inputStream.read();
            while (i != -1) 
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            // The stream is closed only when reading succeeds.
            inputStream.close();
        } catch (IOException e) {
            // A read error is only logged. Whatever was read so far is still returned and parsed.
            e.printStackTrace();
        }

        // The bytes are decoded with the platform default charset.
        return byteArrayOutputStream.toString();
    }

}
