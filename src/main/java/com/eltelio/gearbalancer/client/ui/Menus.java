/*
 * Builds the screen's drop-down menus: the main and edit-more menus and the snapshot, CSV, view,
 * import and rule submenus they open. Each method creates a Menu at the anchor x, y, adds entries,
 * and passes it to screen.popup. A submenu is built only when its entry is chosen, so its content
 * reflects the catalog, drafts and files at that moment. An entry's enabled flag comes from
 * current state: rows for CSV, a changed draft for markdown export and discard, a READY catalog
 * for saving.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.client.Drafts;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/** The screen's drop-down menus: main, edit-more and the submenus they open. Each builds a [Menu]
 *  and hands it to the screen as a popup. */
final class Menus {
    private Menus() {
    }

    /** MAIN — rescan, check, snapshots, CSV, view and the key list. */
    static void main(BalanceScreen screen, int x, int y) {
        // Each item call takes the label, a key hint shown beside it (empty for none), whether it
        // can be chosen, a flag left false here, and the action.
        Menu m = new Menu(screen, x, y, 16);
        m.item(Words.t("menu.rescan"), "F5", true, false, screen::rescan);
        m.item(Words.t("menu.check"), "", true, false, screen::askCheck);
        m.separator();
        // Submenus open at the same x, y as this menu, so they appear at the same anchor.
        m.item(Words.t("menu.snapshots"), "", true, false, () -> snapshots(screen, x, y));
        // CSV output needs data, so this entry is disabled while the table has no rows.
        m.item(Words.t("menu.csv.menu"), "", !screen.rows().isEmpty(), false, () -> csv(screen, x, y));
        m.item(Words.t("menu.view"), "", true, false, () -> view(screen, x, y));
        m.separator();
        m.item(Words.t("menu.keys"), "F1", true, false, screen::help);
        screen.popup(m);
    }

    /** EDIT MORE — rules, import, exports, discard: the draft-file things that are not per row. */
    static void editMore(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        Edits e = screen.edits;
        m.item(Words.t("menu.rules"), "", true, false, () -> rules(screen, x, y));
        m.item(Words.t("menu.import"), "", true, false, () -> imports(screen, x, y));
        m.separator();
        // Markdown export is offered only once the draft has changes; the attribute-setter export
        // is always enabled.
        m.item(Words.t("menu.export.md"), "", screen.drafts.changed(), false, e::exportMarkdown);
        m.item(Words.t("menu.export.as"), "", true, false, e::exportAttributeSetter);
        m.separator();
        // Discard does not run directly: choosing it asks through screen.confirm and passes e::discard
        // as the confirmed action, and the entry is disabled while nothing has changed.
        m.danger(Words.t("menu.discard"), screen.drafts.changed(),
                () -> screen.confirm(Words.t("edit.discard.ask"), Words.t("menu.discard"), e::discard));
        screen.popup(m);
    }

    private static void snapshots(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        // Saving a snapshot is enabled only while the catalog is in the READY state.
        m.item(Words.t("menu.save"), "Ctrl S", screen.catalog.state() == Catalog.State.READY, false, screen::askSnapshot);
        // The return-to-live entry appears only while a snapshot is viewed; choosing it clears the
        // viewed snapshot and resets the table.
        if (screen.catalog.viewed() != null) {
            m.item(Words.t("menu.live"), "", true, false, () -> {
                screen.catalog.view(null);
                screen.table.reset();
            });
        }
        // each saved snapshot by its file name without the .json ending
        List<Path> files = Catalog.snapshots();
        if (!files.isEmpty()) {
            m.separator();
            m.heading(Words.t("menu.open"));
            for (Path p : files) {
                // The pattern is anchored at the end, so "base.json" becomes "base" while
                // "base.json.bak" is left whole.
                String name = p.getFileName().toString().replaceFirst("\\.json$", "");
                // Each entry captures its own path p, so it opens exactly that file.
                m.item(name, () -> screen.openSnapshot(p));
            }
        }
        screen.popup(m);
    }

    private static void csv(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        m.item(Words.t("menu.copy"), "Ctrl C", true, false, screen::copy);
        m.item(Words.t("menu.csv"), "", true, false, screen::saveCsv);
        screen.popup(m);
    }

    private static void view(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        // The details check only flips its flag, while the removed and hidden checks also call
        // screen.changed() after flipping theirs.
        m.check(Words.t("menu.details"), screen.prefs.details, () -> screen.prefs.details = !screen.prefs.details);
        m.check(Words.t("menu.removed"), screen.prefs.showRemoved, () -> {
            screen.prefs.showRemoved = !screen.prefs.showRemoved;
            screen.changed();
        });
        m.check(Words.t("menu.hidden"), screen.prefs.showHidden, () -> {
            screen.prefs.showHidden = !screen.prefs.showHidden;
            screen.changed();
        });
        m.separator();
        // Zoom moves one step per choice, +1 bigger and -1 smaller.
        m.item(Words.t("menu.bigger"), "Ctrl +", true, false, () -> screen.zoom(1));
        m.item(Words.t("menu.smaller"), "Ctrl -", true, false, () -> screen.zoom(-1));
        screen.popup(m);
    }

    // ──────────────────────────── import + rules ────────────────────────────

    /** The imports menu: importable files on disk, one entry each plus an everything entry. */
    private static void imports(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        // The importable list is read each time this submenu opens, so newly added files appear
        // without a rescan.
        List<Path> files = Drafts.importable();
        if (files.isEmpty()) {
            m.heading(Words.t("import.none"));
        } else {
            // The everything entry imports the whole list in one call; its label is given the file
            // count.
            m.item(Words.t("import.all", files.size()), () -> screen.edits.importFiles(files));
        }
        // The separator only appears when per-file entries follow it.
        if (!files.isEmpty()) m.separator();
        for (Path f : files) {
            // The label is the path relative to the config's parent directory with the platform
            // separator turned into '/', so a Windows path "drafts\a.json" shows as
            // "drafts/a.json".
            m.item(Common.config().getParent().relativize(f).toString().replace(File.separatorChar, '/'),
                    () -> screen.edits.importFiles(List.of(f)));
        }
        screen.popup(m);
    }

    /** The draft's rules and the entry for a new one — add first, then the current ones, each
     *  opening its own menu. */
    private static void rules(BalanceScreen screen, int x, int y) {
        Menu m = new Menu(screen, x, y, 16);
        // new first, with no separator above it
        m.item(Words.t("edit.rule.new"), screen.edits::newRule);
        // Rules come from the current draft each time the menu opens.
        List<JsonObject> rules = screen.drafts.draft().rules();
        if (!rules.isEmpty()) m.separator();
        for (JsonObject rule : rules) {
            // A rule without an "id" gets an empty id, which is then the key the edit and delete
            // entries use.
            String id = rule.has("id") ? rule.get("id").getAsString() : "";
            m.item(id, () -> {
                // Each rule opens its own menu at the same anchor: the id as heading, an edit
                // entry given both id and rule object, and a delete entry marked as danger.
                Menu one = new Menu(screen, x, y, 16);
                one.heading(id);
                one.item(Words.t("edit.rule.text"), () -> screen.edits.editRule(id, rule));
                one.danger(Words.t("edit.rule.delete"), true, () -> screen.edits.remove(id));
                screen.popup(one);
            });
        }
        // With no rules the empty heading sits under the new-rule entry.
        if (rules.isEmpty()) m.heading(Words.t("edit.rule.empty"));
        screen.popup(m);
    }
}
