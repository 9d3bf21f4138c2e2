/*
 * Covers command_permissions.properties, the invite commands, invites sent to joining players and
 * roles given through invites. Replies are checked as text, while the invites that run.discord
 * holds are compared as Invite values. Invite-to-role mappings are written to
 * invite_role_mappings.properties after a delay, so awaitMappings polls that file until its codes
 * match. Codes are cut out of replies and console lines after the LINK prefix or the last '/'.
 */
package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.example.standin.discord.DiscordStandIn.Invite;

/** Jobs 4, 11, the invite commands of 10 and the dynamic invite of 5. */
class InviteTest {
    /**
     * Prefix of every invite link; codes are read from replies right after it.
     */
    private static final String LINK = "https://discord.gg/";

    @Test
    void commandPermissionsFileDisablesRestrictsOrOpensCommands() throws Exception {
        try (PluginRun run = PluginRun.firstStart(true)) {
            run.host.run("reloadplugins");
            // players is disabled, link is limited to MANAGE_SERVER, and kick gets an empty role
            // list.
            Files.writeString(run.folder.resolve("command_permissions.properties"), "players.enabled=false\n"
                    + "link.enabled=true\nlink.roles=MANAGE_SERVER\nkick.enabled=true\nkick.roles=\n");
            run.connect();
            String plain = run.discord.addUser("pleb", false);
            // Disabled: hidden from members; ADMINISTRATOR members still run it
            assertThrows(IllegalArgumentException.class, () -> run.discord.runCommand(plain, "players", Map.of()));
            assertTrue(run.command(run.admin, "players").startsWith("**Online players:**"));
            // A role list restricts a command everyone has by default
            assertThrows(IllegalArgumentException.class,
                    () -> run.discord.runCommand(plain, "link", Map.of("username", "Alice")));
            // An empty list opens an admin command to everyone (the plug-in's own check still refuses)
            assertEquals("You are not authorized to use this command.", run.command(plain, "kick", "player", "Alice"));
        }
    }

    @Test
    void inviteCommandsManageInvitesAndTheirRoles() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            String admin = run.admin, channel = run.discord.channelId(), member = run.discord.plainRoleId();
            assertEquals("No role invites found.", run.command(admin, "list_invites"));

            String reply = run.command(admin, "create_invite", "channel", channel, "role", member, "max_uses", 5);
            assertTrue(reply.startsWith("Created role invite: " + LINK), reply);
            String code = reply.substring(reply.lastIndexOf('/') + 1);
            // max_uses 5 shows up as the fourth Invite value, and no expiry as 0 in the fifth.
            assertTrue(run.discord.invites().contains(new Invite(code, channel, 0, 5, 0)));
            // An unknown channel id makes creation fail with this reply.
            assertEquals("Failed to create invite. Check channel and role IDs.",
                    run.command(admin, "create_invite", "channel", "4242", "role", member));

            reply = run.command(admin, "create_dynamic_invite", "channel", channel, "role", member, "max_uses", 2,
                    "expiration_hours", 1);
            // The code lies between the link prefix and the end of the first reply line.
            String dynamic = reply.substring(reply.indexOf(LINK) + LINK.length(), Math.max(0, reply.indexOf('\n')));
            assertEquals("Created dynamic invite: " + LINK + dynamic
                    + "\nRole assignment: Member\nMaximum uses: 2\nExpires in: 1 hours", reply);
            // expiration_hours 1 is held as 3600, that is, hours times 3600 seconds.
            assertTrue(run.discord.invites().contains(new Invite(dynamic, channel, 0, 2, 3600)));
            assertEquals("Failed to create invite. Check channel ID and role ID.",
                    run.command(admin, "create_dynamic_invite", "channel", channel, "role", "4242"));

            // Made directly on the Discord side, so the plug-in knows it only after link_invite.
            String outside = run.discord.createInvite(0, 0);
            assertTrue(run.command(admin, "link_invite", "channel", channel, "code", outside, "role", member)
                    .startsWith("Linked existing invite `" + outside + "`"));
            // The reply for an unknown code is not checked; only the logged reason is.
            run.command(admin, "link_invite", "channel", channel, "code", "nosuch", "role", member);
            run.awaitOutput("Cannot link invite: Invite code nosuch not found");
            // All three codes are mapped: created, dynamic and linked.
            awaitMappings(run, Set.of(code, dynamic, outside));
            assertEquals(member, run.properties("invite_role_mappings.properties").getProperty(outside));

            String list = run.command(admin, "list_invites");
            for (String c : new String[] {code, dynamic, outside}) {
                assertTrue(list.contains("- " + LINK + c + " → Member (Stand-in Guild)"), list);
            }

            // Only codes that are already managed can become the default.
            assertEquals("Failed to set default invite. Make sure the invite exists in managed invites (check with "
                    + "/list_invites).", run.command(admin, "set_default_invite", "invite_code", "nosuch"));
            // The "discord.gg/" part is stripped, so the reply and the stored default use the bare
            // code.
            assertEquals("Default Discord invite set to: " + outside + " (" + LINK + outside + ")",
                    run.command(admin, "set_default_invite", "invite_code", "discord.gg/" + outside));
            assertTrue(run.command(admin, "list_invites").contains("automatic player invites: **" + outside + "**"));
            run.host.run("connect Alice");
            run.awaitOutput("[to Alice] Join our Discord server: " + LINK + outside);

            run.command(admin, "delete_invite", "code", "nosuch");
            // Deleting removes both the mapping and the Discord invite, leaving the dynamic and
            // the linked invite.
            assertEquals("Deleted invite: " + code, run.command(admin, "delete_invite", "code", code));
            awaitMappings(run, Set.of(dynamic, outside));
            PluginRun.await("invite deleted", () -> run.discord.invites().size() == 2);

            // An unknown type leaves invite.use_dynamic at false; "Dynamic" with a capital letter
            // is accepted further down.
            assertEquals("Invalid invite type. Use 'dynamic' or 'permanent'.",
                    run.command(admin, "set_invite_type", "type", "weekly"));
            assertEquals("false", run.properties("config.properties").getProperty("invite.use_dynamic"));
            assertEquals("Invite type set to dynamic. Dynamic invites with expiry will be used.",
                    run.command(admin, "set_invite_type", "type", "Dynamic"));
            assertEquals("true", run.properties("config.properties").getProperty("invite.use_dynamic"));
            assertEquals("Discord invites have been disabled. Players will no longer receive invites.",
                    run.command(admin, "toggle_discord_invites", "enabled", false));
            assertEquals("false", run.properties("config.properties").getProperty("invite.enabled"));
        }
    }

    @Test
    void joiningPlayersGetADynamicOrFallbackInviteAndInvitesGiveRoles() throws Exception {
        try (PluginRun run = PluginRun.firstStart(true)) {
            run.host.run("reloadplugins");
            String channel = run.discord.channelId(), adminRole = run.discord.adminRoleId();
            run.connect("invite.use_dynamic", "true", "invite.dynamic.role_id", run.discord.plainRoleId());

            run.host.run("connect Alice");
            String line = run.awaitOutput("[to Alice] Join our Discord server: " + LINK);
            String dynamic = line.substring(line.lastIndexOf('/') + 1);
            // The invite made for a joining player allows one use and expires after 24 * 3600 =
            // 86400 seconds.
            assertTrue(run.discord.invites().contains(new Invite(dynamic, channel, 0, 1, 24 * 3600)));

            // Job 11: an invite made on the Discord side, mapped, gives its role to who joins through it
            String outside = run.discord.createInvite(0, 0);
            run.command(run.admin, "link_invite", "channel", channel, "code", outside, "role", adminRole);
            awaitMappings(run, Set.of(dynamic, outside));
            String carol = run.discord.joinWithInvite("carol", outside);
            PluginRun.await("role by invite", () -> run.discord.memberRoles(carol).contains(adminRole));
            // An invite deleted on the Discord side drops out of the mappings and the list
            run.discord.deleteInvite(dynamic);
            awaitMappings(run, Set.of(outside));
            String list = run.command(run.admin, "list_invites");
            assertFalse(list.contains(dynamic), list);
            assertTrue(list.contains(outside), list);

            // A dynamic role that does not exist: the permanent default is sent
            run.set("invite.dynamic.role_id", "4242");
            run.host.run("reloadplugins");
            run.host.run("connect Bob");
            run.awaitOutput("[to Bob] Join our Discord server: " + LINK + outside);
            run.awaitOutput("Role ID 4242 configured in 'invite.dynamic.role_id' does not exist");
            // Only the linked invite is left, so no dynamic invite was made for Bob.
            assertEquals(1, run.discord.invites().size());
        }
    }

    /**
     * Polls until the mapping codes equal the expected set exactly; config.version is dropped
     * because the file stores it next to the codes, and a read error counts as not yet.
     */
    private static void awaitMappings(PluginRun run, Set<String> codes) {
        PluginRun.await("invite mappings " + codes, () -> {
            try {
                Set<String> keys = new HashSet<>(run.properties("invite_role_mappings.properties").stringPropertyNames());
                keys.remove("config.version");
                return keys.equals(codes);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
