package jp.velvaro.mdcms.result.object;

/**
 * The title (series), author and publisher a permit belongs to.
 */
public class MDCMSTitle {
    public String title_id;

    public String title_name;

    public String title_read;

    public String title_info;

    public String magazine_name;

    public String author_id;

    public String author_name;

    public String author_read;

    public String publisher_id;

    public String publisher_name;

    public String publisher_read;
}
