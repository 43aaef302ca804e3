// Stand-in console host: starts the stand-in server with the plug-in on the classpath (data folder
// run/plugins/<name>), ticks it 20 times a second on the main thread, and carries out typed lines
// there. Its arguments name the other plug-ins that count as enabled, such as PlaceholderAPI.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ConsoleHost {
    private static final String HELP = """
            join <player> [op] | quit <player> | chat <player> <text or /command> | console <command>
            click <player> <slot> | complete <player> <partial command> | show <player>
            group <player> <group> [prefix] (%vault_group% and %vault_prefix%) | wait <ticks> | stop""";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Map<String, String> vault = new ConcurrentHashMap<>();
        // A player with no group line is in Vault's group "default", with no prefix.
        Map<String, String> noGroup = Map.of("group", "default", "prefix", "");
        PlaceholderAPI.register("vault", (player, key) -> vault.getOrDefault(player.getName() + "." + key, noGroup.get(key)));
        Server server = new Server(System.out::println, args);
        server.load(new File("run/plugins"));
        System.out.println(HELP);

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // A complete line keeps its trailing space: the empty argument that is being completed.
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim().startsWith("complete ") ? line.stripLeading() : line.trim());
                }
            } catch (Exception ignored) {
            }
            typed.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        for (long tick = 0, resume = 0; ; tick++) {
            long next = System.nanoTime() + 50_000_000L;
            while (tick >= resume && !typed.isEmpty()) {
                String[] words = typed.poll().split(" ", 3);
                try {
                    switch (words[0]) {
                        case "stop" -> {
                            server.disable();
                            return;
                        }
                        case "wait" -> resume = tick + Long.parseLong(words[1]);
                        case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                        case "group" -> {
                            String[] group = words[2].split(" ", 2);
                            vault.put(words[1] + ".group", group[0]);
                            vault.put(words[1] + ".prefix", group.length > 1 ? group[1] : "");
                        }
                        case "console" -> server.dispatch(server.getConsoleSender(), words[1] + (words.length > 2 ? " " + words[2] : ""));
                        case "quit" -> server.quit(player(server, words[1]));
                        case "chat" -> server.chat(player(server, words[1]), words[2]);
                        case "click" -> server.click(player(server, words[1]), Integer.parseInt(words[2]));
                        case "complete" -> System.out.println("[" + words[1] + "] completions: "
                                + server.complete(player(server, words[1]), words[2]));
                        case "show" -> System.out.println(server.show(player(server, words[1])));
                        case "" -> { }
                        default -> System.out.println(HELP);
                    }
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            try {
                server.tick();
            } catch (Exception e) {
                System.out.println("error in a task: " + e);
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    private static Player player(Server server, String name) {
        return Objects.requireNonNull(server.getPlayer(name), "no player named " + name + " is online");
    }
}
