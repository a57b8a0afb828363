// Stand-in for the AndroidAudioConverter library, which no registry serves: it hands the work on to JAVE's ffmpeg.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;
import ws.schild.jave.Encoder;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;
import ws.schild.jave.info.MultimediaInfo;
import ws.schild.jave.progress.EncoderProgressListener;

public class AndroidAudioConverter {
    private static boolean loaded;
    private final Handler main = new Handler(Looper.getMainLooper());
    private File file;
    private File convertedFile;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /** Calls onSuccess when ffmpeg runs on this machine, else onFailure. */
    public static void load(Context context, ILoadCallback callback) {
        try {
            new Encoder().getAudioEncoders();
            loaded = true;
            callback.onSuccess();
        } catch (Exception e) {
            loaded = false;
            callback.onFailure(e);
        }
    }

    public static AndroidAudioConverter with(Context context) {
        // The context is ignored in this stub, unlike the library, which keeps it on the converter
        // it returns.
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setConvertedFile(File convertedFile) {
        this.convertedFile = convertedFile;
        return this;
    }

    /** ffmpeg takes the format from the converted file's extension, which the app sets from it. */
    public AndroidAudioConverter setFormat(AudioFormat format) {
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Converts on a worker thread; ffmpeg takes the codec from the output's extension. Callbacks arrive on the main thread. */
    public void convert() {
        if (!loaded) {
            callback.onFailure(new IOException("FFmpeg is not loaded"));
            return;
        }
        if (file == null || !file.canRead()) {
            callback.onFailure(new IOException("Can't read " + file));
            return;
        }
        callback.onStart();
        new Thread(() -> {
            try {
                EncodingAttributes attributes = new EncodingAttributes();
                attributes.setAudioAttributes(new AudioAttributes());
                new Encoder().encode(new MultimediaObject(file), convertedFile, attributes, new EncoderProgressListener() {
                    @Override
                    public void sourceInfo(MultimediaInfo info) {
                    }

                    @Override
                    public void progress(int permil) {
                        main.post(callback::onProgress);
                    }

                    @Override
                    public void message(String message) {
                    }
                });
                main.post(() -> callback.onSuccess(convertedFile));
            } catch (Exception e) {
                main.post(() -> callback.onFailure(e));
            }
        }).start();
    }
}
