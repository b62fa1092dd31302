/*
 * Checks how AddressFormatter turns a raw recipient field and a table of name and address rows
 * into one header value.
 */
package com.brileza.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brileza.core.extract.AddressFormatter.AddressEntry;
import java.util.List;
import org.junit.jupiter.api.Test;

class AddressFormatterTest {

    @Test
    void rawNamesTakeTheirTableRowsInTurn() {
        // Raw names match table rows ignoring case, each match taking the next unused row. Both
        // "Ann" entries therefore get different addresses. Empty entries are dropped, an unmatched
        // name is quoted, and quotes around an address are removed.
        List<AddressEntry> table = List.of(new AddressEntry("Ann", "ann1@x.org"),
                new AddressEntry("Bob", "bob@x.org"), new AddressEntry("ann", "ann2@x.org"));

        assertEquals("Ann <ann1@x.org>, Ann <ann2@x.org>, bob@x.org, \"Nobody\", carl@x.org",
                AddressFormatter.formatRecipients("Ann; Ann;; BOB@x.org; Nobody; 'carl@x.org'", table));
    }

    @Test
    void aBlankRawFieldUsesTheTableWithoutX400Rows() {
        List<AddressEntry> table = List.of(new AddressEntry("Jörg", "j@x.org"),
                new AddressEntry("", "/o=ORG/cn=Recipients/cn=x@y"), new AddressEntry("Carl", "/o=ORG/cn=carl"),
                new AddressEntry("Zoë", null));

        assertEquals("=?UTF-8?Q?J=C3=B6rg?= <j@x.org>, \"Carl\", =?UTF-8?Q?Zo=C3=AB?=",
                AddressFormatter.formatRecipients(" ", table));
        assertNull(AddressFormatter.formatRecipients(null, null));
    }
}
