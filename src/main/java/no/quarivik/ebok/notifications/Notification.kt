package no.quarivik.ebok.notifications

import androidx.annotation.Keep

// A class that represents a notification.
@Keep
data class Notification(val _id: Long,
                        val date_last_read: String,
                        val date_received: Long,
                        // UTC milliseconds
                        val enkl_id: String,  // I.e. from the server DB
                        val ingress: String,
                        val source_url: String,
                        // Notification state: 0 = unseen
                        val state: Int,
                        val title: String,
                        val category: Int,
                        val isbn: String,
                        val origin: String,
                        val html: String)
