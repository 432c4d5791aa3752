// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

/** A book's title, author and pages; page numbers start at 1. */
public class BookMeta extends ItemMeta {

    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public boolean setTitle(String title) {
        // There is no length limit and this always returns true, unlike Bukkit, which refuses
        // titles over 32 characters with false.
        this.title = title;
        return true;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    public void setPages(String... text) {
        pages = new ArrayList<>(List.of(text));
    }

    public void addPage(String... text) {
        pages.addAll(List.of(text));
    }

    public String getPage(int page) {
        if (page < 1 || page > pages.size()) throw new IllegalArgumentException("Invalid page number " + page);
        return pages.get(page - 1);
    }

    public int getPageCount() {
        return pages.size();
    }

    public Spigot spigot() {
        return new Spigot();
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    /** Pages made of BungeeCord chat components, one array a page. */
    public class Spigot {

        public void setPages(BaseComponent[]... components) {
            pages = new ArrayList<>();
            for (BaseComponent[] page : components) pages.add(BaseComponent.toLegacyText(page));
        }
    }
}
