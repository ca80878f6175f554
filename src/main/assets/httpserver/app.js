var current = "/";

function post(url, params) {
  var body = new URLSearchParams(params);
  return fetch(url, { method: "POST", body: body });
}

function load(path) {
  current = path;
  document.getElementById("path").textContent = path;
  fetch("list?path=" + encodeURIComponent(path)).then(function (r) { return r.json(); }).then(function (items) {
    var table = document.getElementById("list");
    table.innerHTML = "";
    items.forEach(function (item) {
      var row = table.insertRow();
      var name = row.insertCell();
      var link = document.createElement("a");
      link.textContent = item.name;
      if (item.path.endsWith("/")) {
        link.onclick = function () { load(item.path); };
      } else {
        link.href = "download?path=" + encodeURIComponent(item.path);
      }
      name.appendChild(link);
      row.insertCell().textContent = item.size === undefined ? "" : item.size;
      var actions = row.insertCell();
      var rename = document.createElement("button");
      rename.textContent = "Rename";
      rename.onclick = function () {
        var n = prompt("New name", item.name);
        if (n) {
          var parent = item.path.replace(/[^\/]+\/?$/, "");
          post("move", { oldPath: item.path, newPath: parent + n }).then(function () { load(current); });
        }
      };
      var del = document.createElement("button");
      del.textContent = "Delete";
      del.onclick = function () {
        if (confirm("Delete " + item.name + "?")) post("delete", { path: item.path }).then(function () { load(current); });
      };
      actions.appendChild(rename);
      actions.appendChild(del);
    });
  });
}

document.getElementById("up").onclick = function () {
  load(current.replace(/[^\/]+\/$/, "") || "/");
};
document.getElementById("mkdir").onclick = function () {
  var n = prompt("Folder name");
  if (n) post("create", { path: current + n }).then(function () { load(current); });
};
document.getElementById("file").onchange = function (e) {
  var files = e.target.files;
  var chain = Promise.resolve();
  Array.prototype.forEach.call(files, function (f) {
    chain = chain.then(function () {
      var data = new FormData();
      data.append("files[]", f, f.name);
      return fetch("upload?path=" + encodeURIComponent(current) + "&files[]=" + encodeURIComponent(f.name), { method: "POST", body: data });
    });
  });
  chain.then(function () { e.target.value = ""; load(current); });
};
load("/");
