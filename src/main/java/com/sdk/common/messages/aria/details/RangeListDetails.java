/*
 * Pairs a PAN string with a RANGES list of RangeEntry records, each holding LENGTH, RANGE_LOW and
 * RANGE_HIGH strings. The copy constructor, used by copy(), takes the ranges list by reference, so
 * unlike FileListDetails the copy and its source share one list and its entries; setters on a
 * shared entry affect both.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RangeListDetails extends BaseDetails{

    @SerializedName("PAN")
    @Expose
    private String pan;

    @SerializedName("RANGES")
    @Expose
    private List<RangeEntry> ranges;

    public RangeListDetails(RangeListDetails other){
        super(other);
        this.pan = other.pan;
        // Shares the list, so adding a range through getRanges() on either instance changes both.
        this.ranges = other.ranges;
    }

    @Override
    public BaseDetails copy() {
        return new RangeListDetails(this);
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public List<RangeEntry> getRanges() {
        return ranges;
    }

    public void setRanges(List<RangeEntry> ranges) {
        this.ranges = ranges;
    }

    /**
     * Non-static inner class, so creating an entry in code needs an enclosing RangeListDetails
     * instance; its copy constructor copies the three strings.
     */
    public class RangeEntry{

        @SerializedName("LENGTH")
        @Expose
        private String length;

        @SerializedName("RANGE_LOW")
        @Expose
        private String rangeLow;

        @SerializedName("RANGE_HIGH")
        @Expose
        private String rangeHigh;

        public RangeEntry(RangeEntry other){
            this.length = other.length;
            this.rangeLow = other.rangeLow;
            this.rangeHigh = other.rangeHigh;
        }

        public String getLength() {
            return length;
        }

        public void setLength(String length) {
            this.length = length;
        }

        public String getRangeLow() {
            return rangeLow;
        }

        public void setRangeLow(String rangeLow) {
            this.rangeLow = rangeLow;
        }

        public String getRangeHigh() {
            return rangeHigh;
        }

        public void setRangeHigh(String rangeHigh) {
            this.rangeHigh = rangeHigh;
        }
    }
}
