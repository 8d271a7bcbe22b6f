/*
 * Plain holder for three integer payment settings, each read and written through a getter and
 * setter that store the value as given.
 */
package com.android.bt.scale.common.bean;

public class PayBean {
        /**
         * Stored as int rather than boolean or enum, so any value passes through unchecked.
         */
        private int priorPayPlatformId;
        private int check;
        private int isEditable;
        public int getPriorPayPlatformId() {
            return priorPayPlatformId;
        }

        public void setPriorPayPlatformId(int priorPayPlatformId) {
            this.priorPayPlatformId = priorPayPlatformId;
        }

        public int getCheck() {
            return check;
        }

        public void setCheck(int check) {
            this.check = check;
        }

        public int getIsEditable() {
            return isEditable;
        }

        public void setIsEditable(int isEditable) {
            this.isEditable = isEditable;
        }
    }
