/*
 * create reads the model asset into a direct buffer for a TensorFlow Lite Interpreter and reads
 * the labels asset line by line. recognizeImage turns an inputSize-square bitmap into normalised
 * floats, runs the interpreter into one score per label, and keeps the highest scores that pass a
 * threshold. The interpreter, the labels and the size are set once in create and are shared by
 * every later call. close sets the interpreter to null, so recognizeImage must not be called after
 * it.
 */
package com.minotor.birdsillustration.classifier;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.minotor.birdsillustration.UtilityClass;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs a float image model through TensorFlow Lite. The model gives one score per label, in the
 * order of the labels file.
 */
public class TensorFlowImageClassifier implements Classifier {

    private static final int MAX_RESULTS = 3;
    /**
     * The comparison is strict, so a score of exactly 0.1 is dropped.
     */
    private static final float THRESHOLD = 0.1f;
    /**
     * Three floats per pixel: red, green and blue, with alpha never fed to the model.
     */
    private static final int PIXEL_SIZE = 3;
    private static final int IMAGE_MEAN = 128;
    /**
     * Both values are applied to each channel, e.g. a channel value of 192 becomes (192 - 128) /
     * 128 = 0.5.
     */
    private static final float IMAGE_STD = 128.0f;

    private Interpreter interpreter;
    private List<String> labelList;
    private int inputSize;

    /**
     * Private, so the only instances are those from create, which sets every field.
     */
    private TensorFlowImageClassifier() {
    }

    public static Classifier create(AssetManager assetManager, String modelPath, String labelPath, int inputSize) throws IOException {
        TensorFlowImageClassifier classifier = new TensorFlowImageClassifier();
        classifier.interpreter = new Interpreter(loadModelFile(assetManager, modelPath));
        classifier.labelList = loadLabelList(assetManager, labelPath);
        classifier.inputSize = inputSize;
        return classifier;
    }

    /**
     * The bitmap must be inputSize x inputSize. Returns at most MAX_RESULTS results scoring above
     * THRESHOLD, highest first.
     */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        // Output shape is one batch by one score per label, so the model's output size must equal
        // the number of lines in the labels file.
        float[][] result = new float[1][labelList.size()];
        interpreter.run(convertBitmapToByteBuffer(bitmap), result);

        List<Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < labelList.size(); i++) {
            if (result[0][i] > THRESHOLD) {
                recognitions.add(new Recognition(labelList.get(i), result[0][i]));
            }
        }
        // The arguments are compared in reverse order, which sorts the scores from highest to
        // lowest.
        Collections.sort(recognitions, new Comparator<Recognition>() {
            @Override
            public int compare(Recognition r1, Recognition r2) {
                return Float.compare(r2.getConfidence(), r1.getConfidence());
            }
        });
        // A view over the sorted list: with 5 results above the threshold the first 3 are
        // returned, and with none an empty list is returned.
        return recognitions.subList(0, Math.min(recognitions.size(), MAX_RESULTS));
    }

    @Override
    public void close() {
        interpreter.close();
        interpreter = null;
    }

    /**
     * The model file is copied into a direct buffer, as the interpreter needs one.
     */
    private static ByteBuffer loadModelFile(AssetManager assetManager, String modelPath) throws IOException {
        InputStream inputStream = assetManager.open(modelPath);
        byte[] bytes = UtilityClass.getBytes(inputStream);
        inputStream.close();

        ByteBuffer model = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        model.put(bytes);
        // put left the position at the end of the buffer, so rewind moves it back to 0 for the
        // interpreter to read from the start.
        model.rewind();
        return model;
    }

    /**
     * One label a line, kept in file order.
     */
    private static List<String> loadLabelList(AssetManager assetManager, String labelPath) throws IOException {
        List<String> labelList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(labelPath), "UTF-8"));
        String line;
        // Every line, blank ones included, becomes a label, so line i names output score i.
        while ((line = reader.readLine()) != null) {
            labelList.add(line);
        }
        reader.close();
        return labelList;
    }

    /**
     * Pixels row by row, each as red, green, blue floats scaled to (value - 128) / 128, so black
     * gives -1 and white almost 1.
     */
    ByteBuffer convertBitmapToByteBuffer(Bitmap bitmap) {
        // Four bytes per float times three channels per pixel, e.g. inputSize 2 gives 4 * 2 * 2 *
        // 3 = 48 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * inputSize * inputSize * PIXEL_SIZE);
        byteBuffer.order(ByteOrder.nativeOrder());
        int[] intValues = new int[inputSize * inputSize];
        // Reads the top-left inputSize by inputSize pixels row by row, with a stride of inputSize.
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int val : intValues) {
            // Shifting by 16 takes the red byte of the ARGB int, e.g. 0xFF336699 gives 0x33 = 51
            // and (51 - 128) / 128 ≈ -0.60; the next two lines take green and blue.
            byteBuffer.putFloat((((val >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
            byteBuffer.putFloat((((val >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
            byteBuffer.putFloat(((val & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
        }
        return byteBuffer;
    }
}
