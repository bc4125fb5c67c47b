// Stand-in for the maker's list library (not available): an item that belongs to a header.
package com.jpbrothers.base.ui.flexibleadapter.items;

public interface ISectionable {

    IHeader getHeader();

    void setHeader(IHeader header);
}
