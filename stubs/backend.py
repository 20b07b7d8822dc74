#!/usr/bin/env python3
"""Stand-in for the dashboard's backend (the real one can't be had here).

A small working replacement, plain HTTP on 127.0.0.1, built only from what the app calls
(AuthApiService) and what its parsers read. State lives in memory and is lost on exit:
accounts with checked passwords, the ax9_session cookie set at login and required on every
other call (401 without it), and per account: apps, licenses, users and login sessions.
New accounts are on the Free plan, with PlanType's Free limits (1 app, 15 users, 15
licenses; 403 past them), and sessions / files / variables answer 403 premium_required.

Plans are paid for on a website, so nothing the app can call changes a plan. Only a test
may set one, and only when it started this server with --admin-token T itself:
    POST /test/plan  {"username": "...", "plan": "Premium"}  with header X-Admin-Token: T
Without --admin-token that path does not exist.

Run: python3 stubs/backend.py --port 8080
"""
import argparse
import json
import secrets
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FREE_LIMITS = {"apps": 1, "users": 15, "licenses": 15}
PREMIUM_PLANS = ("premium", "reseller")

lock = threading.Lock()
accounts = {}   # id -> account
sessions = {}   # token -> account id
admin_token = None


def now(days=0):
    return (datetime.now(timezone.utc) + timedelta(days=days)).strftime("%Y-%m-%dT%H:%M:%SZ")


def is_free(account):
    return not any(p in account["plan"].lower() for p in PREMIUM_PLANS)


def public_user(account):
    return {key: account[key] for key in
            ("id", "username", "email", "plan", "ownerId", "role", "status", "createdAt")}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    # --- plumbing -------------------------------------------------------------------------

    def send(self, code, body, cookie=None):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        if cookie is not None:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        if not length:
            return {}
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def token(self):
        cookie = SimpleCookie(self.headers.get("Cookie") or "")
        return cookie["ax9_session"].value if "ax9_session" in cookie else None

    def account(self):
        return accounts.get(sessions.get(self.token()))

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.body()
        if body is None:
            return self.send(400, {"error": "Malformed JSON body"})
        with lock:
            if admin_token and method == "POST" and url.path == "/test/plan":
                return self.set_plan(body)
            public = {("POST", "/api/auth/register"): self.register,
                      ("POST", "/api/auth/login"): self.login,
                      ("POST", "/api/auth/forgot-password"): self.forgot_password}
            if (method, url.path) in public:
                return public[(method, url.path)](body)
            handler = {("GET", "/api/auth/me"): self.me,
                       ("POST", "/api/auth/logout"): self.logout,
                       ("GET", "/api/dashboard/apps"): self.list_apps,
                       ("POST", "/api/dashboard/apps"): self.create_app,
                       ("GET", "/api/dashboard/licenses"): self.list_licenses,
                       ("POST", "/api/dashboard/licenses"): self.create_license,
                       ("GET", "/api/dashboard/users"): self.list_users,
                       ("POST", "/api/dashboard/users"): self.create_user,
                       ("PATCH", "/api/dashboard/users"): self.update_user,
                       ("DELETE", "/api/dashboard/users"): self.delete_user,
                       ("GET", "/api/dashboard/sessions"): self.premium_list("sessions"),
                       ("GET", "/api/dashboard/files"): self.premium_list("files"),
                       ("GET", "/api/dashboard/variables"): self.premium_list("variables"),
                       }.get((method, url.path))
            if handler is None:
                return self.send(404, {"error": "Not found"})
            account = self.account()
            if account is None:
                return self.send(401, {"error": "Unauthorized"})
            return handler(account, body, query)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_DELETE(self):
        self.route("DELETE")

    # --- auth -----------------------------------------------------------------------------

    def register(self, body):
        username = str(body.get("username") or "").strip()
        email = str(body.get("email") or "").strip().lower()
        password = str(body.get("password") or "")
        if not username or not email or not password:
            return self.send(400, {"error": "Username, email and password are required"})
        for other in accounts.values():
            if other["username"].lower() == username.lower():
                return self.send(409, {"error": "Username is already taken"})
            if other["email"] == email:
                return self.send(409, {"error": "Email is already registered"})
        account_id = str(uuid.uuid4())
        accounts[account_id] = {
            "id": account_id, "username": username, "email": email, "password": password,
            "plan": "Free", "ownerId": secrets.token_hex(5), "role": "Developer", "status": "Active",
            "createdAt": now(), "apps": [], "licenses": [], "users": [], "sessions": [],
            "files": [], "variables": [],
        }
        return self.send(201, {"message": "Account created", "user": public_user(accounts[account_id])})

    def login(self, body):
        identifier = str(body.get("email") or "").strip().lower()
        password = str(body.get("password") or "")
        account = next((a for a in accounts.values()
                        if identifier in (a["email"], a["username"].lower())), None)
        if account is None or account["password"] != password:
            return self.send(401, {"error": "Invalid email/username or password"})
        token = secrets.token_urlsafe(24)
        sessions[token] = account["id"]
        account["sessions"].append({
            "id": str(uuid.uuid4()), "sessionid": token[:8], "ip": self.client_address[0],
            "device": self.headers.get("User-Agent") or "unknown", "createdAt": now(), "lastActive": now(),
            "token": token,
        })
        return self.send(200, {"user": public_user(account)},
                         cookie=f"ax9_session={token}; Path=/; HttpOnly")

    def forgot_password(self, body):
        if not str(body.get("email") or "").strip():
            return self.send(400, {"error": "Email is required"})
        # The same answer whether or not the account exists.
        return self.send(200, {"message": "If an account exists, a reset link has been sent"})

    def me(self, account, body, query):
        return self.send(200, {"user": public_user(account)})

    def logout(self, account, body, query):
        token = self.token()
        sessions.pop(token, None)
        account["sessions"] = [s for s in account["sessions"] if s["token"] != token]
        return self.send(200, {"message": "Signed out"}, cookie="ax9_session=; Path=/; Max-Age=0")

    def set_plan(self, body):
        if self.headers.get("X-Admin-Token") != admin_token:
            return self.send(403, {"error": "Forbidden"})
        account = next((a for a in accounts.values() if a["username"] == body.get("username")), None)
        if account is None:
            return self.send(404, {"error": "No such account"})
        account["plan"] = str(body.get("plan") or "Free")
        return self.send(200, {"user": public_user(account)})

    # --- dashboard ------------------------------------------------------------------------

    def over_limit(self, account, kind, adding=1):
        return is_free(account) and len(account[kind]) + adding > FREE_LIMITS[kind]

    def find_app(self, account, app_id):
        return next((a for a in account["apps"] if a["id"] == app_id), None)

    def list_apps(self, account, body, query):
        return self.send(200, {"apps": account["apps"]})

    def create_app(self, account, body, query):
        name = str(body.get("name") or "").strip()
        if not name:
            return self.send(400, {"error": "Application name is required"})
        if self.over_limit(account, "apps"):
            return self.send(403, {"error": "Free plan allows 1 application. Upgrade to create more."})
        app = {"id": str(uuid.uuid4()), "name": name, "version": str(body.get("version") or "1.0"),
               "ownerId": account["ownerId"], "secret": secrets.token_hex(16), "status": "Active",
               "createdAt": now()}
        account["apps"].append(app)
        return self.send(201, {"app": app})

    def list_licenses(self, account, body, query):
        return self.send(200, {"licenses": account["licenses"]})

    def create_license(self, account, body, query):
        app = self.find_app(account, body.get("applicationId"))
        if app is None:
            return self.send(404, {"error": "Application not found"})
        count = max(int(body.get("count") or 1), 1)
        if self.over_limit(account, "licenses", count):
            return self.send(403, {"error": "Free plan allows 15 licenses. Upgrade to create more."})
        days = int(body.get("durationDays") or body.get("expiryDays") or 30)
        created = []
        for _ in range(count):
            key = "-".join(secrets.token_hex(2).upper() for _ in range(4))
            created.append({"id": str(uuid.uuid4()), "key": key, "licenseKey": key,
                            "applicationId": app["id"], "status": "Active",
                            "type": str(body.get("type") or "standard"), "duration": f"{days} Days",
                            "daysRemaining": days, "createdAt": now(), "startDate": now(),
                            "expiresAt": now(days)})
        account["licenses"].extend(created)
        return self.send(201, {"key": created[0]["key"], "license": created[0]})

    def list_users(self, account, body, query):
        app_id = query.get("applicationId") or query.get("appId")
        users = [u for u in account["users"] if not app_id or u["applicationId"] == app_id]
        return self.send(200, {"users": users})

    def create_user(self, account, body, query):
        app = self.find_app(account, body.get("applicationId") or body.get("appId"))
        if app is None:
            return self.send(404, {"error": "Application not found"})
        username = str(body.get("username") or "").strip()
        if not username or not body.get("password"):
            return self.send(400, {"error": "Username and password are required"})
        if any(u["username"].lower() == username.lower() and u["applicationId"] == app["id"]
               for u in account["users"]):
            return self.send(409, {"error": "User already exists in this application"})
        if self.over_limit(account, "users"):
            return self.send(403, {"error": "Free plan allows 15 users. Upgrade to create more."})
        status = str(body.get("status") or "active")
        user = {"id": str(uuid.uuid4()), "username": username, "email": body.get("email"),
                "applicationId": app["id"], "plan": str(body.get("plan") or "default"),
                "hwid": body.get("hwid"), "hwidProtection": bool(body.get("hwidProtection", True)),
                "status": status[:1].upper() + status[1:], "licenseKey": body.get("licenseKey"),
                "expiresAt": body.get("expiresAt") or now(int(body.get("expiryDays") or 30)),
                "createdAt": now(), "discordId": body.get("discordId"), "notes": body.get("notes")}
        account["users"].append(user)
        return self.send(201, {"user": user})

    def find_user(self, account, body, query):
        user_id = body.get("id") or body.get("userId") or query.get("id") or query.get("userId")
        return next((u for u in account["users"] if user_id and u["id"] == user_id), None)

    def update_user(self, account, body, query):
        user = self.find_user(account, body, query)
        if user is None:
            return self.send(404, {"error": "User not found"})
        action = body.get("action")
        if action == "ban":
            user["status"] = "Banned"
        elif action == "unban":
            user["status"] = "Active"
        elif action in ("reset_hwid", "unbind_hwid"):
            user["hwid"] = None
        elif action == "edit":
            if body.get("email"):
                user["email"] = body["email"]
            if body.get("status"):
                user["status"] = body["status"][:1].upper() + body["status"][1:]
        else:
            return self.send(400, {"error": f"Unknown action: {action}"})
        user["updatedAt"] = now()
        return self.send(200, {"success": True, "message": "User updated"})

    def delete_user(self, account, body, query):
        user = self.find_user(account, body, query)
        if user is None:
            return self.send(404, {"error": "User not found"})
        account["users"].remove(user)
        return self.send(200, {"success": True, "message": "User deleted"})

    def premium_list(self, kind):
        def handler(account, body, query):
            if is_free(account):
                return self.send(403, {"error": "premium_required"})
            items = account[kind]
            if kind == "sessions":
                items = [{k: v for k, v in s.items() if k != "token"} for s in items]
            return self.send(200, {kind: items})
        return handler


def main():
    global admin_token
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--admin-token", help="lets a test set a plan through POST /test/plan")
    args = parser.parse_args()
    admin_token = args.admin_token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    # With --port 0 the system picks a free port; the line says which.
    print(f"backend stand-in on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
