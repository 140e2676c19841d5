package io.flutter.plugins.webviewflutter;

/** Stand-in for the WebView plugin's SSL error types, in the order its handler maps them; the last is the unknown one. */
public enum SslErrorType {
    DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN
}
