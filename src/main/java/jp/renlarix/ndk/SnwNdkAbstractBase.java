/*
 * Empty abstract base type in the jp.renlarix.ndk package.
 */
package jp.renlarix.ndk;

public abstract class SnwNdkAbstractBase {
}
