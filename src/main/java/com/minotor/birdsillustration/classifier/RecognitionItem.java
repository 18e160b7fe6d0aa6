package com.minotor.birdsillustration.classifier;

/**
 * One row of the results list. The title is the item's name.
 */
public class RecognitionItem {

    private String itemName;
    private Float confidence;

    public RecognitionItem(String title, Float confidence) {
        this.itemName = title;
        this.confidence = confidence;
    }

    public String getItemName() {
        return itemName;
    }

    public Float getConfidence() {
        return confidence;
    }
}
