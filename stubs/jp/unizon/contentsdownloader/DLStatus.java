package jp.unizon.contentsdownloader;

/**
 * Stand-in for the content downloader library (not served): where a download stands.
 */
public enum DLStatus {
    None, Downloading, Completed, Fail, Cancelled
}
