/*
 * Runnable that refreshCaptureOverlay posts to the UI thread; run draws another overlay through
 * showCaptureOverlay.
 */
package abbi.io.abbisdk;

    class CaptureOverlayRefresher implements Runnable 
    {
	    final CaptureModeController controller;
	
	    CaptureOverlayRefresher(CaptureModeController controller)
	    {
	        this.controller = controller;
	    }
	    
	    @Override
	    public void run() 
	    {
	        controller.showCaptureOverlay();
	    }
    }
