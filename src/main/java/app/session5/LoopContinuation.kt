package app.session5
