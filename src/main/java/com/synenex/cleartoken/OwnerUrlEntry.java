/*
 * Plain holder for one owner name and its URL, shown by OwnerUrlAdapter.
 */
package com.synenex.cleartoken;

class OwnerUrlEntry{
    public String owner;
    public String url;

    public OwnerUrlEntry(String owner, String url) {
        this.owner = owner;
        this.url = url;
    }
}
