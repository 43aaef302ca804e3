/*
 * Tests tab list sorting and prefixes. Values come first from vault placeholders served by the
 * harness map, then from LuckPerms mocked with Mockito and installed through its provider by
 * reflection. The order is checked on every player's view, across a reload and with sorting off. A
 * captured LuckPerms recalculation event is replayed to show that a weight change re-sorts the
 * list.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class TabSortingTest extends PluginHarness {

    /**
     * The tab list is the last section of the shown text, so the check is on its end.
     */
    static void assertTabList(String shown, String list) {
        assertTrue(shown.endsWith("tab list:\n" + list), shown);
    }

    @Test
    void j5PlayersAreSortedByVaultGroupWeightOnEveryBoard() throws Exception {
        start("PlaceholderAPI");
        vault.put("Steve.group", "admin");
        vault.put("Steve.prefix", "<red>[Admin]");
        vault.put("Alex.group", "vip");
        vault.put("Alex.prefix", "[VIP]");
        vault.put("Bob.group", "builder");
        vault.put("Bob.prefix", "");
        List<Player> players = List.of(server.join("Alex", false), server.join("Bob", false), server.join("Steve", false));
        // Expected order: builder, then admin, then vip; a small-capital prefix is followed by a
        // bullet and the plain name, and an empty prefix leaves the name alone.
        String byWeight = "  Bob\n  [ᴀᴅᴍɪɴ] • Steve\n  [ᴠɪᴘ] • Alex";
        for (Player player : players) assertTabList(server.show(player), byWeight);

        server.dispatch(server.getConsoleSender(), "boardy reload");
        for (Player player : players) assertTabList(server.show(player), byWeight);

        type(players.get(0), "/boardy sort off");
        // With sorting off, the new order appears on every player's board, not only the sender's.
        for (Player player : players) assertTabList(server.show(player), "  [ᴠɪᴘ] • Alex\n  Bob\n  [ᴀᴅᴍɪɴ] • Steve");
    }

    @Test
    void j5WithoutVaultPlaceholdersNoPrefixIsShown() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        // Without PlaceholderAPI, neither prefix nor bullet appears.
        assertTabList(server.show(steve), "  Steve");
    }

    @Test
    void j5LuckPermsWeightsSortAndARankChangeResorts() throws Exception {
        LuckPerms luckPerms = mock(LuckPerms.class, RETURNS_DEEP_STUBS);
        // register is not public, so it is invoked by reflection to install the mock; start comes
        // after so the plugin's enabled check and get find it.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, luckPerms);
        start("PlaceholderAPI", "LuckPerms");
        Group admin = group(luckPerms, "admin", OptionalInt.of(50));
        group(luckPerms, "default", OptionalInt.empty());
        group(luckPerms, "vip", OptionalInt.of(10));
        user(luckPerms, "Steve", "admin", "<red>[A]");
        InheritanceNode vipNode = mock(InheritanceNode.class);
        when(vipNode.getGroupName()).thenReturn("vip");
        // The primary group "default" has no weight, but the inheritance node to vip gives 10,
        // which sorts this player under admin's 50; their null prefix shows the bare name.
        when(user(luckPerms, "Alex", "default", null).getNodes()).thenReturn(List.<Node>of(vipNode));
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        assertTabList(server.show(steve), "  [ᴀ] • Steve\n  Alex");

        @SuppressWarnings("unchecked")
        ArgumentCaptor<Consumer<UserDataRecalculateEvent>> subscriber = ArgumentCaptor.forClass(Consumer.class);
        verify(luckPerms.getEventBus()).subscribe(any(), eq(UserDataRecalculateEvent.class), subscriber.capture());
        // Admin's weight drops to 5, below vip's 10; replaying the event and ticking once for the
        // scheduled task moves that player below the other.
        when(admin.getWeight()).thenReturn(OptionalInt.of(5));
        UserDataRecalculateEvent event = mock(UserDataRecalculateEvent.class, RETURNS_DEEP_STUBS);
        when(event.getUser().getUniqueId()).thenReturn(steve.getUniqueId());
        subscriber.getValue().accept(event);
        ticks(1);
        assertTabList(server.show(alex), "  Alex\n  [ᴀ] • Steve");
    }

    private static Group group(LuckPerms luckPerms, String name, OptionalInt weight) {
        Group group = mock(Group.class);
        when(group.getWeight()).thenReturn(weight);
        when(luckPerms.getGroupManager().getGroup(name)).thenReturn(group);
        return group;
    }

    private static User user(LuckPerms luckPerms, String name, String primaryGroup, String prefix) {
        User user = mock(User.class, RETURNS_DEEP_STUBS);
        when(user.getPrimaryGroup()).thenReturn(primaryGroup);
        when(user.getCachedData().getMetaData().getPrefix()).thenReturn(prefix);
        // The UUID comes from a new Player of the same name, which the lookup expects to match the
        // joined player's.
        when(luckPerms.getUserManager().getUser(new Player(name, false).getUniqueId())).thenReturn(user);
        return user;
    }
}
