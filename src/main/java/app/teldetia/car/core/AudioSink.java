/*
 * Callback interface for an audio stream: a sample rate and channel count, PCM byte ranges, and an
 * end.
 */
package app.teldetia.car.core;

public interface AudioSink {
    void audioFormat(int sampleRateHz, int channels);

    void audioPcm(byte[] data, int offset, int length);

    void audioEnd();
}
