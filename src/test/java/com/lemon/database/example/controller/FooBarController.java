/*
 * REST endpoints over foo_bar that the tenant tests call through MockMvc. The class-level @Tenant
 * makes the aspect mark every handler for tenant filtering, except all(), whose @TenantIgnore
 * removes the mark. Write handlers return the same object they passed to the service, so values
 * filled in during the write, such as tenant id and timestamps, show up in the JSON response.
 */
package com.lemon.database.example.controller;

import com.lemon.database.annotation.Tenant;
import com.lemon.database.annotation.TenantIgnore;
import com.lemon.database.example.bo.FooBarBO;
import com.lemon.database.example.dao.FooBarDao;
import com.lemon.database.example.service.FooBarServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tenant
@RestController
@RequestMapping("/foo-bar")
public class FooBarController {

    @Autowired
    private FooBarServiceImpl fooBarService;

    @Autowired
    private FooBarDao fooBarDao;

    @GetMapping
    public List<FooBarBO> list() {
        return fooBarService.findAll();
    }

    @GetMapping("/with-note")
    public List<String> namesWithNote() {
        // Bypasses the service and runs the DAO's join directly, so the tenant condition has to be
        // added to a two-table query.
        return fooBarDao.selectNamesWithNote();
    }

    @TenantIgnore
    @GetMapping("/all")
    public List<FooBarBO> all() {
        return fooBarService.findAll();
    }

    @PostMapping
    public FooBarBO add(@RequestBody FooBarBO fooBar) {
        fooBarService.add(fooBar);
        return fooBar;
    }

    /**
     * The tests expect syncProperty to copy companyId into tenantId in place of the header's
     * tenant id.
     */
    @Tenant(syncProperty = "companyId")
    @PostMapping("/company")
    public FooBarBO addForCompany(@RequestBody FooBarBO fooBar) {
        fooBarService.add(fooBar);
        return fooBar;
    }

    @PutMapping
    public FooBarBO modify(@RequestBody FooBarBO fooBar) {
        fooBarService.modifyByPrimaryKeySelective(fooBar);
        return fooBar;
    }

    @DeleteMapping
    public Boolean remove(FooBarBO fooBar) {
        return fooBarService.remove(fooBar);
    }
}
