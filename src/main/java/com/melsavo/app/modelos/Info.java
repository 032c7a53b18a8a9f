/*
 * Keeps per-user counters for the my_list lists, plus the current quick search and advanced search
 * settings. Counters start at zero and change through the add, mark and delete methods. Every
 * decrement there is skipped at zero, so those paths never drive a count negative. Plain setters
 * bypass that guard and accept any int. The chat count has the most entry points: setMyListChats,
 * setMy_list_chats and addChat(int) all overwrite it, resetChat zeroes it, and addChat() and
 * markChatRead step it.
 */
package com.melsavo.app.modelos;

//Varios campos que se usan en varios sitios
public class Info {


    private int my_list_visits = 0;
    private int my_list_messages = 0;
    private int my_list_friends_online = 0;
    private int my_list_mobis = 0;
    private int my_list_chats = 0;
    private int my_list_likes = 0;

    //Quick search
    private int quick_search_to = 0;
    /**
     * The two age bounds are stored independently, and nothing checks that min is at most max.
     */
    private int quick_search_max_age = 0;
    private int quick_search_min_age = 0;
    /**
     * This is the only non-int search field. It stays null until set, while the int fields start
     * at zero.
     */
    private String quick_search_where;
    private int quick_search_looking = 0;


    // Advanced search
    private int profile_search_in = 0;

    public int getMy_list_likes() {
        return my_list_likes;
    }

    public void setMy_list_likes(int my_list_likes) {
        this.my_list_likes = my_list_likes;
    }

    /**
     * Example: with 2 unread, one call leaves 1. At 0 the count stays 0 and does not go to -1.
     */
    public void markMobiRead() {
        if (my_list_mobis > 0)
            my_list_mobis--;
    }

    public void markMessageRead() {
        if (my_list_messages > 0)
            my_list_messages--;
    }

    public void markChatRead() {
        if (my_list_chats > 0)
            my_list_chats--;
    }

    public void setMyListChats(int cantidad) {
        my_list_chats = cantidad;
    }

    /**
     * Counters have no upper bound here, and an int that passes Integer.MAX_VALUE wraps to a
     * negative value.
     */
    public void addLike() {
        my_list_likes = my_list_likes + 1;
    }

    public void resetChat() {
        my_list_chats = 0;
    }

    /**
     * Replaces the chat count with numchats rather than adding to it, so addChat(3) on a count of
     * 5 leaves 3.
     */
    public void addChat(int numchats) {
        my_list_chats = numchats;
    }

    public void addChat() {
        my_list_chats++;
    }

    public void addMobi() {
        my_list_mobis = my_list_mobis + 1;
    }

    public void addMessage() {
        my_list_messages = my_list_messages + 1;
    }

    public void addFriendOnline() {
        my_list_friends_online = my_list_friends_online + 1;
    }

    public void addVisita() {
        my_list_visits = my_list_visits + 1;
    }

    /**
     * Uses the same zero floor as the mark methods: a visit count of 0 stays 0.
     */
    public void deleteVisita() {
        if (my_list_visits > 0)
            my_list_visits = my_list_visits - 1;
    }

    public void deleteFriendOnline() {
        if (my_list_friends_online > 0)
            my_list_friends_online = my_list_friends_online - 1;
    }

    public int getQuick_search_to() {
        return quick_search_to;
    }

    public int getMy_list_visits() {
        try {
            return my_list_visits;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * There is no zero floor here. A negative value is stored as given, and the decrement methods
     * then leave it unchanged.
     */
    public void setMy_list_visits(int my_list_visits) {
        this.my_list_visits = my_list_visits;
    }

    public int getMy_list_messages() {

        try {
            return my_list_messages;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setMy_list_messages(int my_list_messages) {
        this.my_list_messages = my_list_messages;
    }

    public int getMy_list_friends_online() {
        try {
            return my_list_friends_online;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setMy_list_friends_online(int my_list_friends_online) {
        this.my_list_friends_online = my_list_friends_online;
    }

    public int getMy_list_mobis() {

        try {
            return my_list_mobis;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setMy_list_mobis(int my_list_mobis) {
        this.my_list_mobis = my_list_mobis;
    }

    public int getMy_list_chats() {
        try {
            return my_list_chats;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setMy_list_chats(int my_list_chats) {
        this.my_list_chats = my_list_chats;
    }

    public void setQuick_search_to(int quick_search_to) {
        this.quick_search_to = quick_search_to;
    }

    public int getQuick_search_max_age() {
        return quick_search_max_age;
    }

    public void setQuick_search_max_age(int quick_search_max_age) {
        this.quick_search_max_age = quick_search_max_age;
    }

    public int getQuick_search_min_age() {
        return quick_search_min_age;
    }

    public void setQuick_search_min_age(int quick_search_min_age) {
        this.quick_search_min_age = quick_search_min_age;
    }

    public String getQuick_search_where() {
        return quick_search_where;
    }

    public void setQuick_search_where(String quick_search_where) {
        this.quick_search_where = quick_search_where;
    }

    public int getQuick_search_looking() {
        return quick_search_looking;
    }

    public void setQuick_search_looking(int quick_search_looking) {
        this.quick_search_looking = quick_search_looking;
    }

    /**
     * A single int for the advanced search, defaulting to 0 like the quick search ints.
     */
    public int getProfile_search_in() {
        return profile_search_in;
    }

    public void setProfile_search_in(int profile_search_in) {
        this.profile_search_in = profile_search_in;
    }
}
