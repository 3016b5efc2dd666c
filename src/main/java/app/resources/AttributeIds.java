package app.resources;

import com.huawei.phone.elife.R;

/**
 * Attribute sets read from layout XML.
 */
public final class AttributeIds {

    private AttributeIds() {
    }

    /**
     * The pager's attributes, in the index order PagerAttributesReader reads them.
     */
    public static final int[] pagerAttributes = R.styleable.BannerViewPager;
}
