/*
 * Callback through which a TrimmerView reports either the chosen millisecond range or a cancel.
 */
package app.helper.common.trimmer;

/**
 * What the user chose in a TrimmerView: a range of the video in ms, or to leave without trimming.
 */
public interface TrimListener {
    void onTrim(long startMs, long endMs);

    void onCancel();
}
