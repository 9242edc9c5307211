package chart;

import app.core.Provider;

/*
 * Annotation data.
 */
public class AnnotationData implements Provider
{
    private String m_flag;
    private String m_text;
    private long   m_time;

    @Override
    public Object get()  {
         // Hands out a copy on every call so callers cannot share one instance.
         return(copy());
    }

    /*
     * Getters.
     */
    public String getFlag()    { return(m_flag); }
    public String getText()    { return(m_text);  }
    public long   getTime()    { return(m_time); }


    /**
     * Constructor.
     * 
     * @param flag          Flag.
     * @param text          Text.
     * @param time          Time
     */
    public AnnotationData(String flag, String text, long time) {
        m_flag    = flag;
        m_text    = text;
        m_time    = time;
    }
    
    /**
     * Constructor from object.
     * 
     * @param rhs           Object from which to take  data values.
     */
    public AnnotationData(AnnotationData rhs) {
        // Copies field by field; a null rhs throws NullPointerException.
        m_flag    = rhs.getFlag();
        m_text    = rhs.getText();
        m_time    = rhs.getTime();
    }
    
    
    /**
     * Makes a copy of this object.
     * 
     */
     public AnnotationData copy()  {
        return(new AnnotationData(this));
    }

    @Override
    public String toString()  {
        return("AnnotationData [m_flag=" + m_flag + ", m_text=" + m_text + ", m_time=" + m_time + "]");
    }

}
