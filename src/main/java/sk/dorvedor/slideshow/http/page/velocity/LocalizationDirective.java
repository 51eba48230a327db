/*
 * Velocity line directive that looks up a localized string by the value of its first argument.
 * When more arguments follow, their values are formatted into the string.
 */
package sk.dorvedor.slideshow.http.page.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Velocity directive writing a localized string: {@code #loc("key")}. Further arguments are
 * formatted into the string with {@link String#format}: {@code #loc("key", $count)}. The text is
 * written as it stands in the localization file (it may hold HTML).
 */
public class LocalizationDirective extends Directive {

    @Override
    public String getName() {
        return "loc";
    }

    @Override
    public int getType() {
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException {
        int count = node.jjtGetNumChildren();
        if (count == 0) {
            return false;
        }
        // The key may be any expression; its toString is used, and a null key writes nothing.
        Object key = node.jjtGetChild(0).value(context);
        if (key == null) {
            return false;
        }
        String text = Localization.getString(key.toString());
        // Without extra arguments the text is written unformatted, so a literal % in it stays as
        // it is.
        if (count > 1) {
            Object[] args = new Object[count - 1];
            for (int i = 1; i < count; i++) {
                args[i - 1] = node.jjtGetChild(i).value(context);
            }
            // For example, "%d files" with $count 3 writes "3 files". A format specifier with no
            // matching argument makes String.format throw.
            text = String.format(text, args);
        }
        writer.write(text);
        return true;
    }
}
