module namespace isilex = 'isilex';

declare %rest:path('') %output:method('html') function isilex:home() {
	<html><head><title>Isilex</title></head><body><h1>Isilex</h1><a href="gere-site">Configure</a></body></html>
};

declare %rest:path('gere-site') %output:method('html') function isilex:gere-site() {
	<html><head><title>Isilex: configuration</title></head><body><h1>Configuration</h1></body></html>
};
