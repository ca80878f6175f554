// Stand-in for the sectioned RecyclerView adapter library (not served): the layouts of a section.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {
    /** 0 means "none". */
    final int itemResourceId;
    final int headerResourceId;
    final int footerResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId;
        private int headerResourceId;
        private int footerResourceId;

        public Builder itemResourceId(int id) {
            itemResourceId = id;
            return this;
        }

        public Builder headerResourceId(int id) {
            headerResourceId = id;
            return this;
        }

        public Builder footerResourceId(int id) {
            footerResourceId = id;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
