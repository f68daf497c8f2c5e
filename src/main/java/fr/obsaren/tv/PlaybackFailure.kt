/*
 * Turns a playback error code and an optional HTTP status into a French user-facing message. The
 * first matching rule wins, and the status is appended when it falls in the HTTP range.
 */
package fr.obsaren.tv

internal object PlaybackFailure {

    /**
     * Codes that get the slow-response message when no earlier rule matched.
     */
    private val endpointIssues = setOf(
        "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
        "STARTUP_TIMEOUT",
    )

    fun message(code: String, http: Int? = null): String {
        // Order matters. MEDIA_SESSION_CHANGED must come before the MEDIA_ prefix rule, and HTTP
        // status rules win over every code-based rule except the MEDIA_ ones.
        val problem = when {
            code == "MEDIA_SESSION_CHANGED" ->
                "Le compte ou le fournisseur a changé. Relancez la lecture depuis le catalogue actuel."
            code.startsWith("MEDIA_") ->
                "Une adresse vidéo non autorisée a été bloquée. Vérifiez la connexion du fournisseur."
            http == 401 || http == 403 ->
                "Le fournisseur refuse l’accès à cette vidéo. Vérifiez votre abonnement et les lectures simultanées."
            http == 404 || http == 410 ->
                "Cette vidéo n’est plus disponible à cette adresse chez le fournisseur."
            http == 429 ->
                "Le fournisseur limite les connexions. Arrêtez les autres lectures, puis réessayez."
            http != null && http >= 500 ->
                "Le serveur du fournisseur rencontre un problème. Réessayez dans un moment."
            code in endpointIssues ->
                "La vidéo met trop de temps à répondre. Vérifiez la connexion, puis réessayez."
            code == "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" ->
                "Impossible de joindre le serveur vidéo. Vérifiez la connexion Internet."
            code == "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED" ->
                "Cette vidéo ne peut pas être ouverte sur cet appareil. Réessayez ou choisissez une autre chaîne."
            "DECOD" in code || "PARSING" in code ->
                "Ce format vidéo n’a pas pu être lu sur cet appareil. Essayez une autre qualité si elle est disponible."
            else ->
                "Le flux n’a pas pu être lu. Vérifiez sa disponibilité et les lectures simultanées, puis réessayez."
        }
        // Example: http 503 produces the server message followed by a blank line and "Code : HTTP
        // 503". A status of 700 also gets the server message, but no code line.
        val detail = http?.takeIf { it in 100..599 }?.let { "HTTP $it" }
        return if (detail == null) problem else "$problem\n\nCode : $detail"
    }
}
