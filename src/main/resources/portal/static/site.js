// The portal's account, reset and verify pages: forms that talk to /api/* and keep the
// session tokens in localStorage. The texts come from the page's #texts block.
(function () {
  "use strict";
  var textsNode = document.getElementById("texts");
  var texts = textsNode ? JSON.parse(textsNode.textContent) : {};
  var lang = document.documentElement.lang || "de";

  function t(key) { return texts[key] || key; }

  function api(method, path, body, token) {
    var headers = { "Content-Type": "application/json" };
    if (token) headers.Authorization = "Bearer " + token;
    return fetch(path + "?lang=" + lang, {
      method: method, headers: headers, body: body ? JSON.stringify(body) : undefined
    }).then(function (response) {
      if (response.status === 204) return {};
      return response.json().then(function (data) {
        if (!response.ok) throw data;
        return data;
      });
    });
  }

  function showError(form, error) {
    var code = error && error.error;
    form.querySelector(".msg").textContent = code && texts["e." + code] ? t("e." + code)
        : error instanceof TypeError ? t("e.network") : t("e.other");
  }

  function fields(form) {
    var values = {};
    Array.prototype.forEach.call(form.elements, function (el) { if (el.name) values[el.name] = el.value; });
    return values;
  }

  function onSubmit(form, send, done) {
    if (!form) return;
    form.addEventListener("submit", function (event) {
      event.preventDefault();
      form.querySelector(".msg").textContent = "";
      send(fields(form)).then(function (data) { done(data, form); }, function (error) { showError(form, error); });
    });
  }

  // ---- account page
  var token = localStorage.getItem("portal.token");
  var refresh = localStorage.getItem("portal.refresh");

  function keep(data) {
    token = data.token; refresh = data.refresh;
    localStorage.setItem("portal.token", token);
    localStorage.setItem("portal.refresh", refresh);
  }

  function signOut() {
    token = refresh = null;
    localStorage.removeItem("portal.token");
    localStorage.removeItem("portal.refresh");
    document.getElementById("signed-in").hidden = true;
    document.getElementById("signed-out").hidden = false;
    document.getElementById("why").hidden = false;
  }

  function form(id, title, inputs, button) {
    var html = "<form class=\"card\" id=\"" + id + "\"><h2>" + escape(t(title)) + "</h2>";
    inputs.forEach(function (input) {
      html += "<label><span>" + escape(t(input[1])) + "</span><input name=\"" + input[0] + "\" type=\"" + input[2]
          + "\" maxlength=\"254\" required></label>";
    });
    return html + "<p class=\"msg\" role=\"alert\"></p><button class=\"btn\" type=\"submit\">" + escape(t(button)) + "</button></form>";
  }

  function escape(text) {
    return String(text).replace(/[&<>"']/g, function (c) { return "&#" + c.charCodeAt(0) + ";"; });
  }

  function showAccount(account) {
    var box = document.getElementById("signed-in");
    document.getElementById("signed-out").hidden = true;
    document.getElementById("f-forgot").hidden = true;
    document.getElementById("why").hidden = true;
    box.hidden = false;
    box.innerHTML = "<div class=\"card\"><h2>" + escape(account.name)
        + (account.admin ? " <span class=\"tag\">" + escape(t("acc.admin")) + "</span>" : "")
        + (account.test ? " <span class=\"tag\">" + escape(t("acc.test")) + "</span>" : "") + "</h2>"
        + "<p>" + escape(account.email) + "</p>"
        + (account.mailVerified ? "" : "<p class=\"note\">" + escape(t("acc.verify.pending"))
            + " <button class=\"alt\" id=\"resend\" type=\"button\">" + escape(t("acc.verify.resend")) + "</button></p>")
        + "<h3>" + escape(t("acc.profile")) + "</h3>"
        + (account.profile ? "<p>" + escape(account.profile) + "</p>"
            : "<p class=\"muted\">" + escape(t("acc.noprofile")) + "</p><h3>" + escape(t("acc.link.title"))
              + "</h3><p>" + escape(t("acc.link.text")) + "</p>")
        + "<p><button class=\"btn\" id=\"logout\" type=\"button\">" + escape(t("acc.logout")) + "</button></p></div>"
        + "<h2 class=\"head\"><span>" + escape(t("acc.settings")) + "</span></h2><div class=\"two forms\">"
        + form("f-rename", "acc.rename", [["name", "acc.name", "text"]], "acc.save")
        + form("f-password", "acc.changepw", [["oldPassword", "acc.password.old", "password"],
            ["password", "acc.password.new", "password"]], "acc.save")
        + "</div>" + form("f-delete", "acc.delete", [["password", "acc.password", "password"]], "acc.delete.confirm");
    box.querySelector("#f-delete h2").insertAdjacentHTML("afterend", "<p>" + escape(t("acc.delete.text")) + "</p>");
    var saved = function (data, f) { f.querySelector(".msg").textContent = t("acc.saved"); f.reset(); };
    onSubmit(box.querySelector("#f-rename"), function (v) { return api("PATCH", "/api/me", v, token); },
        function (data, f) { saved(data, f); showAccount(data); });
    onSubmit(box.querySelector("#f-password"), function (v) { return api("PATCH", "/api/me", v, token); }, saved);
    onSubmit(box.querySelector("#f-delete"), function (v) { return api("POST", "/api/me/delete", v, token); }, signOut);
    box.querySelector("#logout").addEventListener("click", function () {
      api("POST", "/api/auth/logout", null, token).then(signOut, signOut);
    });
    var resend = box.querySelector("#resend");
    if (resend) resend.addEventListener("click", function () {
      api("POST", "/api/me/verify-mail", null, token).then(function () { resend.textContent = t("acc.verify.sent"); resend.disabled = true; });
    });
  }

  if (document.getElementById("account")) {
    var signedIn = function (data) { keep(data); showAccount(data.account); };
    onSubmit(document.getElementById("f-login"), function (v) { return api("POST", "/api/auth/login", v); }, signedIn);
    onSubmit(document.getElementById("f-register"), function (v) { return api("POST", "/api/auth/register", v); }, signedIn);
    onSubmit(document.getElementById("f-forgot"), function (v) { return api("POST", "/api/auth/forgot", v); },
        function (data, f) { f.querySelector(".msg").textContent = t("acc.forgot.sent"); });
    document.getElementById("to-forgot").addEventListener("click", function (event) {
      event.preventDefault();
      document.getElementById("f-forgot").hidden = false;
    });
    if (token) {
      api("GET", "/api/me", null, token).then(showAccount, function () {
        if (!refresh) return signOut();
        api("POST", "/api/auth/refresh", { refresh: refresh }).then(function (data) {
          keep(data);
          return api("GET", "/api/me", null, token).then(showAccount);
        }).catch(signOut);
      });
    }
  }

  // ---- reset and verify pages
  var reset = document.getElementById("f-reset");
  onSubmit(reset, function (v) { v.token = reset.dataset.token; return api("POST", "/api/auth/reset", v); },
      function (data, f) { f.innerHTML = "<p class=\"lead\">" + escape(t("reset.done")) + "</p>"; });
  var verify = document.getElementById("verify");
  if (verify) {
    if (!verify.dataset.token) verify.textContent = t("e.bad_token");
    else api("POST", "/api/auth/verify", { token: verify.dataset.token }).then(
        function () { verify.textContent = t("verify.done"); },
        function (error) { verify.textContent = t("e." + (error.error || "other")); });
  }
})();
