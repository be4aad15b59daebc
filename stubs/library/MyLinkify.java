/*
 * Stand-in for the outside library's MyLinkify (not served by a registry): collects the links a
 * pattern finds in a text into a list of LinkSpec, using android.text.util.Linkify's phone
 * filters; each url is given the first scheme unless it already starts with one of them.
 */
package library;

import android.text.Spannable;
import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyLinkify {

	public interface MatchFilter {
		boolean acceptMatch(CharSequence s, int start, int end);
	}

	public static final MatchFilter sPhoneNumberMatchFilter = new MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			return Linkify.sPhoneNumberMatchFilter.acceptMatch(s, start, end);
		}
	};

	public static final Linkify.TransformFilter sPhoneNumberTransformFilter = Linkify.sPhoneNumberTransformFilter;

	public static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern,
			String[] schemes, MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
				LinkSpec spec = new LinkSpec();
				spec.url = makeUrl(m.group(0), schemes, m, transformFilter);
				spec.start = start;
				spec.end = end;
				links.add(spec);
			}
		}
	}

	private static String makeUrl(String url, String[] schemes, Matcher m, Linkify.TransformFilter filter) {
		if (filter != null)
			url = filter.transformUrl(m, url);
		for (String scheme : schemes) {
			if (url.regionMatches(true, 0, scheme, 0, scheme.length()))
				return scheme + url.substring(scheme.length());
		}
		return schemes[0] + url;
	}
}
