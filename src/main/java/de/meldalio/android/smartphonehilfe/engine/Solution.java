/*
 * Base class for runnable solutions that can form a tree. A root is started with a progress
 * listener and the test that triggered it, and it can start children that share its listener.
 * Subclasses implement doStart, abort and resumeAfterReboot and report through onCompleted,
 * onProgress and onSkipped, which always pass the tree's root to the listener.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

public abstract class Solution extends SerializableObject {
	private static final long serialVersionUID = 2926104461325981398L;

	public interface ProgressListener {
		void onSolutionCompleted(Solution solution);

		void onSolutionProgress(Solution solution, float fProgress);

		void onSolutionSkipped(Solution solution);
	}

	protected ProgressListener progressListener;
	boolean bIsProgressMeasurable;
	/**
	 * Defaults to this object, so a solution started directly is its own root.
	 */
	protected Solution rootOfTree = this;
	protected Test triggeringTest;

	protected String sName;
	protected int nDescriptionResId; // 0 means not defined
	int nIdaId;

	public static int FAILURE = 0;
	public static int SUCCESS = 1;
	public static int SKIPPED = 2;
	public static int PARTIAL_SUCCESS = 3;

	/**
	 * Holds one of the FAILURE, SUCCESS, SKIPPED or PARTIAL_SUCCESS codes and starts at FAILURE.
	 */
	int bWasSuccessful = FAILURE;

	public Solution() {
	}
	
	public Test getTriggeringTest() {
		return this.triggeringTest;
	}


	public int getSolutionResult() {
		return this.bWasSuccessful;
	}

	public void start(ProgressListener progressListener, final Test triggeringTest) {
		this.progressListener = progressListener;
		this.triggeringTest = triggeringTest;
		doStart();
	}

	/**
	 * The child inherits this solution's listener and root, so this solution must be started first
	 * or the child reports to no listener.
	 */
	public void startChild(final Solution child) {
		child.progressListener = progressListener;
		child.rootOfTree = rootOfTree;
		child.doStart();
	}

	protected abstract void doStart();

	public abstract void abort();

	public abstract void resumeAfterReboot();

	protected void onCompleted() {
		progressListener.onSolutionCompleted(rootOfTree);
	}

	protected void onProgress(float fProgress) {
		progressListener.onSolutionProgress(rootOfTree, fProgress);
	}

	protected void onSkipped() {
		progressListener.onSolutionSkipped(rootOfTree);
	}

	public String getDesription() {
		// Returns null when no description resource is set.
		if( nDescriptionResId == 0 ) return null;
		return App.get().getString(this.nDescriptionResId);
	}

	public boolean isProgressMeasurable() {
		return bIsProgressMeasurable;
	}
	
	public void pause() {
		
	}

	
	public void resume(){		
	}

}
