/*
 * Runnable that startCaptureMode posts so that showCaptureOverlay adds the capture border on the
 * UI thread.
 */
package abbi.io.abbisdk;

class CaptureOverlayStarter implements Runnable 
{
    final CaptureModeController controller;

    CaptureOverlayStarter(CaptureModeController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void run() 
    {
        controller.showCaptureOverlay();
    }
 }
