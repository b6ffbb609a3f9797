// Local stand-in for the publisher's e-paper backend: the script of the article template, called by the app after the page loaded.
var WebViewApp = {
  fields: {},
  images: [],
  setAVDataField: function (key, value) { this.fields[key] = value; },
  addGalleryImage: function (src, caption) { this.images.push({ src: src, caption: caption }); },
  enableHyphenator: function () { document.body.style.hyphens = 'auto'; },
  setOS: function (os) { document.body.className = os; },
  run: function () {
    var f = this.fields;
    document.querySelectorAll('[data-field]').forEach(function (e) { e.textContent = f[e.getAttribute('data-field')] || ''; });
    var gallery = document.getElementById('gallery');
    this.images.forEach(function (i) {
      var img = document.createElement('img');
      img.src = i.src;
      img.alt = i.caption;
      img.style.width = '100%';
      gallery.appendChild(img);
    });
  }
};
