/*
 * Holds one alias name, the name it stands for, and an expiry time kept as epoch milliseconds. An
 * entry is built either from a config node or directly, and when no expiry is given the maximum
 * date stands for "never expires".
 */
package prirotor.server.impl;

import java.util.Date;

import prirotor.misc.ConfigNode;

/**
 * Represents a single alias.
 */
public final class AliasEntry {

    public AliasEntry(ConfigNode node) throws ConfigException {

        this.aliasFor = node.getValue("aliasFor");
        this.alias = node.getValue("alias");

        // expireDate is optional; when it is missing the entry falls back to the maximum date,
        // which toString treats as never expiring.
        if (node.hasValue("expireDate")) {
            this.expireTime = Iso8601Dates.parseDate(node.getValue("expireDate")).getTime();
        } else {
            this.expireTime = Iso8601Dates.maxDate().getTime();
        }
    }

    public AliasEntry(String aliasFor, String alias, Date expireDate) {

        this.aliasFor = aliasFor;
        this.alias = alias;
        this.expireTime = expireDate.getTime();
    }

    /**
     * Creates an alias that never expires.
     */
    public AliasEntry(String aliasFor, String alias) {

        this.aliasFor = aliasFor;
        this.alias = alias;
        this.expireTime = Iso8601Dates.maxDate().getTime();
    }

    public final Date getExpireDate() {

        // A new Date is created on each call, so callers cannot change expireTime through the
        // returned object.
        return new Date(this.expireTime);
    }

    @Override
    public final String toString() {
        String s = this.alias;
        // The expiry is shown only when it lies before the maximum date, so aliases that never
        // expire print as the bare alias.
        if (!Iso8601Dates.isAtOrAfterMaxDate(this.getExpireDate())) {
            s += " / Expires: " + ExpiryDateField.formatDate(this.getExpireDate());
        }
        return s;
    }

    public String aliasFor;
    public String alias;
    public long expireTime;
}
