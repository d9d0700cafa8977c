package jp.velvaro.mdcms.value;

/**
 * Kind of image the image host serves; its ordinal is sent as "type".
 */
public enum MDCMSValueImageType {
    Permit
}
