/*
 * Velocity line directive that evaluates its first argument and writes it escaped by
 * AbstractFormPage.escapeHTML, the same escaping the pages use.
 */
package sk.dorvedor.slideshow.http.page.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

import sk.dorvedor.slideshow.http.page.AbstractFormPage;

/**
 * Velocity directive writing a value with HTML special characters escaped: {@code #escape($value)}.
 * A null value writes nothing.
 */
public class EscapeDirective extends Directive {

    @Override
    public String getName() {
        return "escape";
    }

    @Override
    public int getType() {
        // LINE means the directive takes only arguments and has no #end body.
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException {
        // Without an argument nothing is written.
        if (node.jjtGetNumChildren() == 0) {
            return false;
        }
        // Any further arguments are ignored.
        Object value = node.jjtGetChild(0).value(context);
        if (value != null) {
            writer.write(AbstractFormPage.escapeHTML(value.toString()));
        }
        return true;
    }
}
