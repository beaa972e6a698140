package com.google.firebase.samples.apps.mlkit.common;

import java.nio.ByteBuffer;

/**
 * Receives camera frames in NV21 format.
 */
public interface VisionImageProcessor {

    void process(ByteBuffer data, FrameMetadata frameMetadata);
}
