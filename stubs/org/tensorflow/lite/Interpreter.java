/*
 * Stand-in for org.tensorflow.lite.Interpreter (TensorFlow Lite, org.tensorflow:tensorflow-lite),
 * whose native runtime loads on Android only. It has only the members TensorFlowImageClassifier
 * calls and runs no model; the model buffer is ignored.
 * Rule: the input's floats are cut into as many equal consecutive bands as there are scores
 * (with the classifier's row-by-row pixel order, band i is the i-th horizontal stripe of the
 * image), and score i is the softmax of the band means: exp(mean i) / sum over j of exp(mean j).
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {

    public Interpreter(ByteBuffer byteBuffer) {
    }

    /**
     * input is a ByteBuffer of floats; output is a float[1][number of labels].
     */
    public void run(Object input, Object output) {
        ByteBuffer buffer = (ByteBuffer) input;
        float[] scores = ((float[][]) output)[0];
        int band = buffer.capacity() / 4 / scores.length;
        float sum = 0;
        for (int i = 0; i < scores.length; i++) {
            float total = 0;
            for (int j = 0; j < band; j++) {
                total += buffer.getFloat((i * band + j) * 4);
            }
            scores[i] = (float) Math.exp(total / band);
            sum += scores[i];
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] /= sum;
        }
    }

    public void close() {
    }
}
