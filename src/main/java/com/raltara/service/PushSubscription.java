package com.raltara.service;

import java.text.DateFormat;
import java.io.Serializable;
import java.util.Date;

/**
 * A message received from the push service: its title, details and time; active until it is read.
 */
public class PushSubscription implements Serializable {

    private final String m_title;
    private final String m_details;
    private final Date m_date;
    private volatile boolean m_active = true;

    public PushSubscription(String title, String details, Date date) {
        m_title = title;
        m_details = details;
        m_date = date;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDetails() {
        return m_details;
    }

    public Date getDate() {
        return m_date;
    }

    public String getDateText() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(m_date);
    }

    /**
     * @return whether the message is still unread
     */
    public boolean isActive() {
        return m_active;
    }

    public void markRead() {
        m_active = false;
    }

    @Override
    public String toString() {
        return "PushSubscription[" + m_title + ", " + m_date + (m_active ? "" : ", read") + "]";
    }
}
