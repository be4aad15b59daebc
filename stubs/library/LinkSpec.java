/*
 * Stand-in for the outside library's LinkSpec (not served by a registry): a link found by
 * MyLinkify, its url (with its scheme) and where it stands in the text.
 */
package library;

public class LinkSpec {
	public String url;
	public int start;
	public int end;
}
