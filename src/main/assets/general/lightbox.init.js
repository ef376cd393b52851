if (window.lightbox) lightbox.option({ resizeDuration: 200, wrapAround: false });
