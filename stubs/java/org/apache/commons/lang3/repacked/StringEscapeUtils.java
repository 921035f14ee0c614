// Stand-in for the app's repackaged commons-lang3 (StringEscapeUtils): not published under this package, so it hands on to commons-lang3.
package org.apache.commons.lang3.repacked;

@SuppressWarnings("deprecation")
public class StringEscapeUtils extends org.apache.commons.lang3.StringEscapeUtils {
}
