/*
 * Immutable request body for a partial update of a camera item, holding status, amount uploaded
 * and an all-done flag. The fields are boxed, so any value the builder never set stays null.
 * FileTransferTask sets all three for every update it sends.
 */
package de.melledor.cop.zx1companion.filetransfer;

import upload.UploadStatus;

public class PartialUploadItem {
    public final UploadStatus status;
    public final Integer amountUploaded;
    public final Boolean allDone;

    private PartialUploadItem(UploadStatus status, Integer amountUploaded, Boolean allDone) {
        this.status = status;
        this.amountUploaded = amountUploaded;
        this.allDone = allDone;
    }

    /**
     * The setters box their primitive arguments. build copies the current values, so one builder
     * can produce several items.
     */
    public static class Builder {
        private UploadStatus status;
        private Integer amountUploaded;
        private Boolean allDone;

        public Builder setStatus(UploadStatus status) {
            this.status = status;
            return this;
        }

        /**
         * FileTransferTask passes values from 0 to 100 here: 0 at start, download percentages,
         * then 100 with DONE.
         */
        public Builder setAmountUploaded(int amountUploaded) {
            this.amountUploaded = amountUploaded;
            return this;
        }

        public Builder setAllDone(boolean allDone) {
            this.allDone = allDone;
            return this;
        }

        public PartialUploadItem build() {
            return new PartialUploadItem(status, amountUploaded, allDone);
        }

        @Override
        public String toString() {
            return "PartialUploadItem.Builder[" +
                    "status=" + status + ", " +
                    "amountUploaded=" + amountUploaded + ", " +
                    "allDone=" + allDone + "]";
        }
    }

    @Override
    public String toString() {
        return "PartialUploadItem@[" +
                "status=" + status + ", " +
                "amountUploaded=" + amountUploaded + ", " +
                "allDone=" + allDone + "]";
    }
}
