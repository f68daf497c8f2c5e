/*
 * Extends `IOException` so OkHttp interceptors and DNS lookups can throw it.
 */
package fr.obsaren.tv

import java.io.IOException

class MediaTransportException(val reason: String) : IOException(reason)
