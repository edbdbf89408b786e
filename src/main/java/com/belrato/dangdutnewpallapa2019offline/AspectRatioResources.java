package com.belrato.dangdutnewpallapa2019offline;

/**
 * Attribute arrays of the app's own views, under the names their code reads them by.
 */
final class AspectRatioResources {

    private AspectRatioResources() {
    }

    /**
     * The declare-styleable of AspectRatioImageView; its index order is the one the view's
     * constructor reads.
     */
    static final class AspectRatioStyleable {

        private AspectRatioStyleable() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
