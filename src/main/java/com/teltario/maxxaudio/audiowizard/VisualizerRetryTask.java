/*
 * Retries initVisualizer after a failed start, for up to five tries. The sixth run resets
 * retryCount to 0 and does not call initVisualizer, so no further retry is posted.
 */
package com.teltario.maxxaudio.audiowizard;

final class VisualizerRetryTask implements Runnable {
    final VisualizerView visualizerView;

    VisualizerRetryTask(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    @Override
    public final void run() {
        visualizerView.retryCount = visualizerView.retryCount + 1;
        if (visualizerView.retryCount <= 5) {
            visualizerView.initVisualizer();
        } else {
            visualizerView.retryCount = 0;
        }
    }
}
