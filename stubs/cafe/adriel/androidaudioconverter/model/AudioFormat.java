// Stand-in for the AndroidAudioConverter library's output formats.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    AAC, MP3, M4A, WMA, WAV, FLAC;

    /** The lowercase file extension, e.g. "mp3". */
    public String getFormat() {
        return name().toLowerCase();
    }
}
