package com.minotor.birdsillustration.classifier;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Classifies a bitmap of the model's input size into labelled results.
 */
public interface Classifier {

    /**
     * One result: the label, which is an item's name, and its score between 0 and 1.
     */
    class Recognition {
        private final String title;
        private final Float confidence;

        public Recognition(String title, Float confidence) {
            this.title = title;
            this.confidence = confidence;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        /**
         * The title and the score as a percentage, e.g. "Little Egret (87.5%)".
         */
        @Override
        public String toString() {
            return title + String.format(" (%.1f%%)", confidence * 100.0f);
        }
    }

    List<Recognition> recognizeImage(Bitmap bitmap);

    void close();
}
