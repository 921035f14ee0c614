// Stand-in for the app's repackaged commons-lang3 (RandomStringUtils): not published under this package, so it hands on to commons-lang3.
package org.apache.commons.lang3.repacked;

@SuppressWarnings("deprecation")
public class RandomStringUtils extends org.apache.commons.lang3.RandomStringUtils {
}
