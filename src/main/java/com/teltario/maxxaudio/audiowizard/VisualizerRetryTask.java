package com.teltario.maxxaudio.audiowizard;

/**
 * Each failed init schedules this task. After 5 retries the count resets to 0 and no further retry
 * is scheduled.
 */
final class VisualizerRetryTask implements Runnable {
    final VisualizerView visualizer;

    VisualizerRetryTask(VisualizerView visualizerview) {
        visualizer = visualizerview;
    }

    @Override
    public final void run() {
        visualizer.retryCount = visualizer.retryCount + 1;
        if (visualizer.retryCount <= 5) {
            visualizer.initVisualizer();
        } else {
            visualizer.retryCount = 0;
        }
    }
}
