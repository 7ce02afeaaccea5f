// Stand-in for the AAC decoder library's callback (no registry serves that library): the members
// that the app's player implements.
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void playerAudioTrackCreated(AudioTrack audioTrack);

    void playerMetadata(String key, String value);
}
