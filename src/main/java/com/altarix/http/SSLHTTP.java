package com.altarix.http;

/**
 * Base class of the app's HTTPS senders (HTTPFileUpload, TaskForms). It adds no members: the
 * subclasses open their own connections, and the platform's trust store decides which server
 * certificates are accepted.
 */
public class SSLHTTP {
}
