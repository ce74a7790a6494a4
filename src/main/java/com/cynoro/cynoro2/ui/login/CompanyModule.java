package com.cynoro.cynoro2.ui.login;

/**
 * A company of the multi-company login, as the portal lists it.
 */
public class CompanyModule {
    private String title;
    private String id;

    public CompanyModule(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
