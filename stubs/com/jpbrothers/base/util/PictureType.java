// Stand-in for the maker's base library (not available): the image formats a picture is saved in.
package com.jpbrothers.base.util;

public enum PictureType {
    JPEG,
    PNG
}
