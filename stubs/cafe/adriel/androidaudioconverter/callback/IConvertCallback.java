// Stand-in for the AndroidAudioConverter library's convert callback.
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {
    void onStart();

    void onProgress();

    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
