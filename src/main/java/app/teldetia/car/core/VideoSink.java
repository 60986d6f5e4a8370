/*
 * Callback interface for a video stream: frame size, timestamped packets flagged as key frame or
 * config data, and an end.
 */
package app.teldetia.car.core;

/** Receives the video stream: format, packets and end of stream. */
public interface VideoSink {
    void videoFormat(int width, int height);

    void videoPacket(byte[] data, int offset, int length, long ptsUs, boolean keyFrame, boolean config);

    void videoEnd();
}
