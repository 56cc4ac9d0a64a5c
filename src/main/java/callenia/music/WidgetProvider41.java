/*
 * A widget provider that adds nothing to BaseWidgetProvider.
 */
package callenia.music;

public class WidgetProvider41 extends BaseWidgetProvider {}
