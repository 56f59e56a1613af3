// Stand-in for Skript, the plug-in that runs .sk scripts: only the members the Renbeto Loader
// calls, and effect commands (a console line starting with "!") matched against registered effects.
package ch.njol.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

public final class Skript extends JavaPlugin {

    private static volatile Skript instance;

    /** A registered effect pattern, as a regular expression with a group for each %type%. */
    private record Registered(Class<? extends Effect> effect, int index, Pattern pattern) {}

    private final List<Registered> effects = new CopyOnWriteArrayList<>();

    public Skript() {
        instance = this;
    }

    public static Skript getInstance() {
        return instance;
    }

    public static void registerAddon(JavaPlugin addon) {
        instance.getLogger().info("Registered addon " + addon.getName());
    }

    public static void registerEffect(Class<? extends Effect> effect, String... patterns) {
        for (int i = 0; i < patterns.length; i++) {
            StringBuilder regex = new StringBuilder();
            String pattern = patterns[i];
            for (int at = 0; at < pattern.length(); at++) {
                char c = pattern.charAt(at);
                if (c == '%') {
                    // %type% and %-type% take a quoted string.
                    at = pattern.indexOf('%', at + 1);
                    regex.append("\"([^\"]*)\"");
                } else if (c == '[') {
                    // The space before an optional part goes with it, so leaving it out leaves one space.
                    boolean spaced = regex.length() > 0 && regex.charAt(regex.length() - 1) == ' ';
                    regex.setLength(regex.length() - (spaced ? 1 : 0));
                    regex.append(spaced ? "(?: " : "(?:");
                } else if (c == ']') {
                    regex.append(")?");
                } else {
                    regex.append(Character.isLetterOrDigit(c) || c == ' ' ? "" : "\\").append(c);
                }
            }
            instance.effects.add(new Registered(effect, i, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE)));
        }
    }

    /** Parses the text as an effect, with literal strings for its expressions, and runs it. */
    public void runEffect(String text, CommandSender sender) {
        for (Registered registered : effects) {
            Matcher match = registered.pattern().matcher(text);
            if (!match.matches()) {
                continue;
            }
            Expression<?>[] exprs = new Expression<?>[match.groupCount()];
            for (int i = 0; i < exprs.length; i++) {
                exprs[i] = match.group(i + 1) == null ? null : new Literal(match.group(i + 1));
            }
            try {
                Effect effect = registered.effect().getDeclaredConstructor().newInstance();
                if (effect.init(exprs, registered.index(), Kleenean.FALSE, new SkriptParser.ParseResult())) {
                    sender.sendMessage("Running: " + effect.toString(null, false));
                    effect.run(new Event() {});
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create " + registered.effect(), e);
            }
            return;
        }
        sender.sendMessage("Skript can't understand this effect: " + text);
    }

    /** A quoted string in an effect. */
    private record Literal(String value) implements Expression<String> {

        @Override
        public String getSingle(Event event) {
            return value;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "\"" + value + "\"";
        }
    }
}
